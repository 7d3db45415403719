/*
 * Declares reads of history model configuration for each entity, returning string maps and version
 * column settings.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 历史模型配置服务 API
 */
public interface IHRCSHismodelService {

    Map<String, String> getHisEntityEventBo(String entity);

    Map<String, Map<String, Object>> getEntityVerCpCol(String entityNumber);

    List<Map<String, Object>> getEntityVerCpColCfg(String entityNumber);
}
