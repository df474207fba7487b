// Stand-in for the platform's design metadata of a multi-select drop-down list field.
package kd.bos.metadata.entity.commonfield;

public class MulComboField extends ComboField {
}
