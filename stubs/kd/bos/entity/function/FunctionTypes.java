// Stand-in for the platform: the functions a formula editor offers, by group, sent to the editor as
// XML. The stand-in's formulas are computed without named functions, so the common set is empty.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {
    private final List<String> functionGroups = new ArrayList<>();
    private final List<String> functionTypes = new ArrayList<>();

    public static FunctionTypes getCommonFuncs() {
        return new FunctionTypes();
    }

    public List<String> getFunctionGroups() {
        return functionGroups;
    }

    public List<String> getFunctionTypes() {
        return functionTypes;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes><FunctionGroups>");
        for (String group : types.functionGroups) {
            xml.append("<FunctionGroup>").append(group).append("</FunctionGroup>");
        }
        xml.append("</FunctionGroups><Functions>");
        for (String type : types.functionTypes) {
            xml.append("<FunctionType>").append(type).append("</FunctionType>");
        }
        return xml.append("</Functions></FunctionTypes>").toString();
    }
}
