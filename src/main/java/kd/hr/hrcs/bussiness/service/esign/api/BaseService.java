package kd.hr.hrcs.bussiness.service.esign.api;

/**
 * 电子签服务基类：工厂创建服务后通过 setConfig 注入服务商集成配置。
 *
 * @param <C> 配置类型
 */
public abstract class BaseService<C extends Config> {

    /**
     * 注入配置
     * @param config 服务商集成配置
     */
    public abstract void setConfig(C config);

    /**
     * @return 服务商集成配置
     */
    public abstract C getConfig();
}
