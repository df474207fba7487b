INSERT INTO T_PERM_PERMITEM (FID, FNUMBER) VALUES ('PI-VIEW', 'view'), ('PI-EDIT', 'edit'), ('PI-EXPORT', 'export');
INSERT INTO T_PERM_PERMITEM_L (FID, FLOCALEID, FNAME) VALUES ('PI-VIEW', 'zh_CN', 'View'), ('PI-EDIT', 'zh_CN', 'Edit'), ('PI-EXPORT', 'zh_CN', 'Export'), ('PI-VIEW', 'en_US', 'View');
INSERT INTO T_META_ENTITYDESIGN (FID, FNUMBER, FISTEMPLATE, FMODELTYPE) VALUES
  ('E-EMP', 'hrpi_employee', '0', 'BaseFormModel'), ('E-SAL', 'hsas_salaryfile', '0', 'BillFormModel'),
  ('E-GRP', 'hsas_payrollgrp', '0', 'BaseFormModel'), ('E-TPL', 'hbp_template', '1', 'BaseFormModel'),
  ('E-RPT', 'hsas_salaryrpt', '0', 'ReportQueryListModel'), ('E-SEC', 'hrpi_secret', '0', 'BaseFormModel'),
  ('E-TRIP', 'htm_trip', '0', 'BillFormModel');
INSERT INTO T_META_ENTITYDESIGN_L (FID, FLOCALEID, FNAME) VALUES ('E-EMP', 'zh_CN', 'Employee'), ('E-SAL', 'zh_CN', 'Salary file'),
  ('E-GRP', 'zh_CN', 'Payroll group'), ('E-TPL', 'zh_CN', 'Template');
INSERT INTO T_META_MAINENTITYINFO_L (FID, FLOCALEID, FNAME) VALUES ('hrpi_employee', 'zh_CN', 'Employee'), ('hsas_salaryfile', 'zh_CN', 'Salary file'),
  ('hsas_payrollgrp', 'zh_CN', 'Payroll group'), ('hsas_salaryrpt', 'zh_CN', 'Salary report'), ('hrpi_secret', 'zh_CN', 'Secret file'), ('htm_trip', 'zh_CN', 'Business trip');
INSERT INTO T_META_BIZAPP (FID, FNUMBER, FBIZCLOUDID, FINDUSTRY, FDEPLOYSTATUS) VALUES
  ('APP-CORE', 'hrcore', 'CL-HR', 'HR', '2'), ('APP-PAY', 'hrpay', 'CL-HR', 'HR', '2'), ('APP-PAYX', 'hrpayx', 'CL-HR', 'HR', '2'),
  ('APP-OLD', 'hrold', 'CL-HR', 'HR', '1'), ('APP-FIN', 'fi', 'CL-FI', 'FI', '2');
INSERT INTO T_META_BIZCLOUD_L (FID, FLOCALEID, FNAME) VALUES ('CL-HR', 'zh_CN', 'HR cloud'), ('CL-FI', 'zh_CN', 'Finance cloud');
INSERT INTO T_PERM_ROLEPERM (FID, FROLEID) VALUES ('RP-1', 'R-PAY'), ('RP-2', 'R-OTHER');
INSERT INTO T_PERM_ROLEPERMDETIAL (FID, FENTITYTYPEID, FBIZAPPID, FPERMITEMID) VALUES
  ('RP-1', 'hrpi_employee', 'APP-CORE', 'PI-EDIT'),
  ('RP-1', 'hrpi_employee', 'APP-CORE', 'PI-VIEW'),
  ('RP-1', 'hsas_salaryfile', 'APP-PAYX', 'PI-VIEW'),
  ('RP-1', 'hsas_payrollgrp', 'APP-PAY', 'PI-VIEW'),
  ('RP-1', 'hsas_salaryfile', 'APP-OLD', 'PI-EDIT'),
  ('RP-1', 'hbp_template', 'APP-CORE', 'PI-VIEW'),
  ('RP-2', 'htm_trip', 'APP-FIN', 'PI-VIEW');
INSERT INTO T_META_BIZUNITRELFORM (FBIZAPPID, FFORMID) VALUES ('APP-CORE', 'E-EMP'), ('APP-PAY', 'E-SAL'), ('APP-OLD', 'E-GRP'), ('APP-FIN', 'E-TRIP');
INSERT INTO T_PERM_BIZOBJAPP (FBIZAPPID, FBIZOBJID) VALUES ('APP-PAYX', 'hsas_payrollgrp'), ('APP-CORE', 'hrpi_secret'), ('APP-PAY', 'hsas_salaryrpt');
INSERT INTO T_PERM_FUNCTIONPERM (FID, FDENTITYTYPEID, FPERMITEMID) VALUES
  ('FP-1', 'E-EMP', 'PI-VIEW'), ('FP-2', 'E-EMP', 'PI-EDIT'), ('FP-3', 'E-SAL', 'PI-VIEW'), ('FP-4', 'E-GRP', 'PI-VIEW'),
  ('FP-5', 'E-SEC', 'PI-VIEW'), ('FP-6', 'E-RPT', 'PI-VIEW'), ('FP-7', 'E-TRIP', 'PI-VIEW'), ('FP-8', 'E-TPL', 'PI-MISSING');
