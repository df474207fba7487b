// Stand-in for the platform's answers of a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No,
    Cancel
}
