// Stand-in for the platform's extension module: a custom (script) control; the data set on it
// goes to the client.
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import standin.Client;

public class CustomControl extends Control {
    public void setData(Map<String, Object> data) {
        Client.record(getView(), "setData " + getKey() + " " + FormView.json(data));
    }
}
