// Stand-in for the platform's design metadata of a radio group field.
package kd.bos.metadata.entity.commonfield;

public class RadioGroupField extends Field<String> {
}
