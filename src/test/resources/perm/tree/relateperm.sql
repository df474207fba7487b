INSERT INTO T_PERM_ROLEPERMDETIAL (FID, FROLEID, FBIZAPPID, FENTITYTYPEID, FPERMITEMID) VALUES
  (101, 'R1', 'APP_HRPI', 'hrpi_employee', 'PI_VIEW'),
  (101, 'R1', 'APP_HRPI', 'hrpi_contact', 'PI_VIEW'),
  (102, 'R2', 'APP_HRPI', 'hrpi_employee', 'PI_VIEW'),
  (103, 'R3', 'APP_HRPI', 'hrpi_contact', 'PI_VIEW'),
  (109, 'R9', 'APP_HRPI', 'hrpi_employee', 'PI_VIEW');
