package kd.hr.hrcs.bussiness.domain.repository.perm;

public class HROrgTeamStructRepository {
}
