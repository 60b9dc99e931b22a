/*
 * Batch-feedback dialog. Clicking "btnok" reads the customer-feedback ("custok") and
 * planned-supply-date ("plansupdate") fields and returns them to the parent view as a map under
 * those keys.
 */
package kd.mmc.mrp.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.Control;

/**
 * 批量反馈单据界面插件
 */
public class BatchRespPlugin extends AbstractBillPlugIn {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("btnok".equalsIgnoreCase(key)) {
			String custok = (String) this.getModel().getValue("custok");
			Date plansupdate = (Date) this.getModel().getValue("plansupdate");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("custok", custok);
			map.put("plansupdate", plansupdate);
			// Without a planned date the dialog stays open and returns nothing, so the parent
			// never gets a map without the date; custok may still be null.
			if(plansupdate != null){
				getView().returnDataToParent(map);
				this.getView().close();
			}
		 
		}
	}
	
 
}
