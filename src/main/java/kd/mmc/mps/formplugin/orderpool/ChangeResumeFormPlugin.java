/*
 * Shows the change resume of one source bill, driven by the srcbillid, xbillid and srcbillno
 * custom params of the form's show parameter. afterCreateNewData puts srcbillno into the model.
 * afterBindData counts the resume records and opens the mps_changeresume list inside the
 * changerecord container. A refresh operation redraws the whole view.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.EventObject;

import kd.bd.mpdm.common.utils.CommonUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ChangeResumeFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    FormShowParameter showParameter = this.getView().getFormShowParameter();
    Object srcbillId = showParameter.getCustomParam("srcbillid");
    Object xbillid = showParameter.getCustomParam("xbillid");
    // billinfo is disabled on every bind, whether or not a srcbillid was passed.
    this.getView().setEnable(Boolean.FALSE, new String[] {"billinfo"});
    if (!CommonUtils.isNull(srcbillId)) {
      QFilter srcFilter = new QFilter("srcbillid", "=", srcbillId);
      QFilter changeNumberFilter = new QFilter("currentchangenumber", "!=", 0);
      DynamicObjectCollection changeRecords =
          QueryServiceHelper.query("msbd_changeresume", "currentchangenumber",
              new QFilter[] {srcFilter, changeNumberFilter}, "currentchangenumber");
      // The record count, not a stored number, becomes currentchangenumber; three
      // msbd_changeresume rows with a non-zero currentchangenumber for this srcbillid show as 3.
      int currentchangenumber = changeRecords.size();
      this.getModel().setValue("currentchangenumber", currentchangenumber);
      this.getView().updateView("currentchangenumber");
      ListShowParameter showParameterMenu = new ListShowParameter();
      showParameterMenu.getOpenStyle().setShowType(ShowType.InContainer);
      showParameterMenu.getOpenStyle().setTargetKey("changerecord");
      showParameterMenu.setBillFormId("mps_changeresume");
      showParameterMenu.setStatus(OperationStatus.VIEW);
      showParameterMenu.setCustomParam("srcbillid", srcbillId);
      // xbillid is passed only when present, so the embedded list gets srcbillid alone otherwise.
      if (!CommonUtils.isNull(xbillid)) {
        showParameterMenu.setCustomParam("xbillid", xbillid);
      }
      this.getView().showForm(showParameterMenu);
    }
  }

  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate operate = (FormOperate) args.getSource();
    if ("refresh".equals(operate.getOperateKey())) {
      this.getView().updateView();
    }
  }

  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    FormShowParameter showParameter = this.getView().getFormShowParameter();
    String srcbillno = (String) showParameter.getCustomParam("srcbillno");
    // An empty srcbillno leaves the field at its default.
    if (!CommonUtils.isNull(srcbillno)) {
      this.getModel().setValue("srcbillno", srcbillno);
    }
  }
}
