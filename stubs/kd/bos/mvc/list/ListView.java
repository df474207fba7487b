// Stand-in for the platform's list page view type (only its type is checked by the project).
package kd.bos.mvc.list;

import kd.bos.form.IFormView;

public abstract class ListView implements IFormView {
}
