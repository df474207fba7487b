package kd.hr.hrcs.bussiness.strategy;

import kd.bos.form.IPageCache;

/**
 * Initialisation of one kind of management strategy: it gives every enabled organisation (or
 * project team) a strategy of {@link #getEntityNumber()} and completes the strategies that lack
 * entries. While it runs it marks the page cache it is given.
 */
public interface InitStrategyService {

    /**
     * Called before initStrategy so the run has a cache to mark.
     */
    void setPageCache(IPageCache pageCache);

    void initStrategy();

    /** The strategy entity this service initialises. */
    String getEntityNumber();

    /** The business object whose business types the strategy's entries are for. */
    Long getBusinessObjectId();
}
