// Stand-in for the platform's picture (image path) field property.
package kd.bos.entity.property;

public class PictureProp extends VarcharProp {
    public PictureProp() {
    }

    public PictureProp(String name) {
        super(name);
    }
}
