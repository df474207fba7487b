// Stand-in for the platform's design metadata of a check box field.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<String> {
}
