// Stand-in for the platform: the scheduler. A published schedule is kept as a bos_schedule record,
// one per scheduled record of an entity, with its cron expression (read with Quartz); one that never
// runs in its validity is refused. Nothing here starts the scheduled work.
package kd.bos.schedule;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronExpression;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Meta;
import standin.Store;

public class Scheduler {
    private static final String ENTITY = "bos_schedule";

    /** Publishes (or replaces) the schedule of a record; refuses one that never runs. */
    public static void publish(String entity, Object dataId, String name, String cron, Date start, Date end) {
        CronExpression expression;
        try {
            expression = new CronExpression(cron);
        } catch (ParseException e) {
            throw new KDBizException("cron表达式无效：" + cron + "（" + e.getMessage() + "）");
        }
        Date now = new Date();
        Date from = start != null && start.after(now) ? start : now;
        Date next = expression.getNextValidTimeAfter(new Date(from.getTime() - 1000L));
        if (next == null || end != null && next.after(end)) {
            throw new KDBizException("有效期内没有可执行的时间。");
        }
        DynamicObject schedule = find(entity, dataId);
        if (schedule == null) {
            schedule = new DynamicObject(Meta.type(ENTITY));
        }
        schedule.set("entity", entity);
        schedule.set("dataid", String.valueOf(dataId));
        schedule.set("cron", cron);
        Store.save(schedule);
    }

    /** Withdraws the schedule of a record; false when it had none. */
    public static boolean withdraw(String entity, Object dataId) {
        DynamicObject schedule = find(entity, dataId);
        return schedule != null && Store.delete(ENTITY, schedule.getPkValue());
    }

    private static DynamicObject find(String entity, Object dataId) {
        QFilter filter = new QFilter("entity", "=", entity).and("dataid", "=", String.valueOf(dataId));
        return BusinessDataServiceHelper.loadSingle(ENTITY, filter.toArray());
    }
}
