// Stand-in for the platform: the business functions the business clouds register for formulas;
// none are registered in the stand-in.
package kd.bos.entity.botp.runtime;

import kd.bos.entity.function.FunctionTypes;

public class ConvertFuncLoader {
    public static FunctionTypes loadBizCloudFuncTypes() {
        return new FunctionTypes();
    }
}
