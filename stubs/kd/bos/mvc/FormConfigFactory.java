/* Stand-in for the host platform: registers the configuration of a page before it is loaded server-side. */
package kd.bos.mvc;

import host.form.FormService;
import kd.bos.form.FormShowParameter;

public class FormConfigFactory {

    public static void createConfig(FormShowParameter parameter) {
        FormService.createConfig(parameter);
    }
}
