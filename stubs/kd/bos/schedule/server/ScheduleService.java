// Stand-in for the platform's schedule service: disabling a schedule records a row of entity host_schedule {number, enable}.
package kd.bos.schedule.server;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public final class ScheduleService {
    private static final ScheduleService INSTANCE = new ScheduleService();

    private ScheduleService() {
    }

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return new ObjectFactory();
    }

    public static class ObjectFactory {
        public ScheduleDao getScheduleDao() {
            return new ScheduleDao();
        }
    }

    public static class ScheduleDao {
        public void disableSchedule(String scheduleId) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("host_schedule"));
            row.set("number", scheduleId);
            row.set("enable", "0");
            host.Store.save(row);
        }
    }
}
