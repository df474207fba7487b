// Stand-in for the platform's time (seconds of the day) field property.
package kd.bos.entity.property;

public class TimeProp extends IntegerProp {
    public TimeProp() {
    }

    public TimeProp(String name) {
        super(name);
    }
}
