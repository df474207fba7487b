/*
 * Holds one shared HRBaseServiceHelper per label entity as interface constants, which are
 * implicitly public, static and final, so every implementing class or caller uses the same
 * instances. The helpers are created when the interface is initialised.
 */
package kd.hr.hrcs.bussiness.servicehelper.label;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface LblHelperConstants {
	HRBaseServiceHelper lblSceneServiceHelper = new HRBaseServiceHelper("hrcs_labelscene");
	/**
	 * Targets the same policy entity that LabelPolicyServiceHelper reads through its own separate
	 * helper.
	 */
	HRBaseServiceHelper lblPolicyServiceHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
	HRBaseServiceHelper labelServiceHelper = new HRBaseServiceHelper("hrcs_label");
	HRBaseServiceHelper labelGroupServiceHelper = new HRBaseServiceHelper("hrcs_labelgroup");
	HRBaseServiceHelper lblDimensionServiceHelper = new HRBaseServiceHelper("hrcs_lbldimension");
	HRBaseServiceHelper labelValueServiceHelper = new HRBaseServiceHelper("hrcs_labelvalue");
	HRBaseServiceHelper labelValueRuleServiceHelper = new HRBaseServiceHelper("hrcs_labelvaluerule");
	HRBaseServiceHelper labelRelDimensionServiceHelper = new HRBaseServiceHelper("hrcs_labelobjectrel");
	HRBaseServiceHelper labelObjectServiceHelper = new HRBaseServiceHelper("hrcs_labelobject");
	HRBaseServiceHelper labelParamServiceHelper = new HRBaseServiceHelper("hrcs_labelparam");

}
