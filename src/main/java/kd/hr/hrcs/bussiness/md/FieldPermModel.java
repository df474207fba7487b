package kd.hr.hrcs.bussiness.md;

public class FieldPermModel {
}
