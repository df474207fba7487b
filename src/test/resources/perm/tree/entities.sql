INSERT INTO T_META_BIZCLOUD (FID) VALUES ('HRCLOUD');
INSERT INTO T_META_BIZAPP (FID, FNUMBER, FBIZCLOUDID, FINDUSTRY, FDEPLOYSTATUS, FMASTERID) VALUES
  ('APP_PI', 'hrpi', 'HRCLOUD', 'HR', '2', NULL),
  ('APP_PIX', 'hrpiext', 'HRCLOUD', 'HR', '2', 'APP_PI'),
  ('APP_OB', 'hrob', 'HRCLOUD', 'HR', '2', NULL),
  ('APP_MP', 'hrmp', 'HRCLOUD', 'HR', '2', NULL);
INSERT INTO T_META_APPRUNTIME (FID, FALLUSERAPP) VALUES ('APP_PI', '0'), ('APP_MP', '1');
INSERT INTO T_META_ENTITYDESIGN (FID, FNUMBER, FISTEMPLATE, FTYPE) VALUES
  ('E1', 'hrpi_workexp', '0', '0'), ('E2', 'hrpi_contact', '0', '0'), ('E3', 'hrpi_tpl', '1', '0'),
  ('E4', 'hrpi_report', '0', '2'), ('E5', 'hrpi_log', '0', '0'), ('E6', 'hrob_onbrd', '0', '0'),
  ('E7', 'hrmp_notice', '0', '0');
INSERT INTO T_META_BIZUNITRELFORM (FBIZAPPID, FFORMID) VALUES
  ('APP_PI', 'E1'), ('APP_PI', 'E3'), ('APP_PI', 'E4'), ('APP_PI', 'E5'), ('APP_OB', 'E6'), ('APP_MP', 'E7');
INSERT INTO T_PERM_BIZOBJAPP (FBIZAPPID, FBIZOBJID) VALUES ('APP_PIX', 'hrpi_contact');
INSERT INTO T_PERM_PERMITEM (FID, FNUMBER) VALUES ('VIEW', 'view');
INSERT INTO T_PERM_FUNCTIONPERM (FDENTITYTYPEID, FPERMITEMID) VALUES
  ('E1', 'VIEW'), ('E2', 'VIEW'), ('E3', 'VIEW'), ('E4', 'VIEW'), ('E5', 'VIEW'), ('E6', 'VIEW'), ('E7', 'VIEW');
