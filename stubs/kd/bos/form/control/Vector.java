/* Stand-in for the host platform: a clickable icon. */
package kd.bos.form.control;

public class Vector extends Control {

    public Vector() {
    }
}
