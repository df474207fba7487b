// Stand-in for the platform's listener called before a base data selection list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
}
