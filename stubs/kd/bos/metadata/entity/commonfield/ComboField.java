// Stand-in for the platform's design metadata of a drop-down list field.
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field<String> {
}
