// Stand-in for the platform's form plugin: the page code that controls and callbacks report to.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
