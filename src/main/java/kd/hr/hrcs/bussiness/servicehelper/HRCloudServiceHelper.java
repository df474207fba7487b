package kd.hr.hrcs.bussiness.servicehelper;

public class HRCloudServiceHelper {
}
