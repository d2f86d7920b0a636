// Stand-in for the platform: a business rule: its action, the action's parameters and its description.
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.LocaleString;

public class CRBizRuleElement {
    private String actionId;
    private String parameters;
    private LocaleString description;

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }
}
