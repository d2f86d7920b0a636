// Stand-in for the platform: a field kind that only appears as a class literal.
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
}
