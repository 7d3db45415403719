/*
 * Declares keyword mappings for contract templates, each found by a form number and a template id.
 * It covers reading, updating, deleting, copying and checking mappings, and turning business rows
 * into maps from keywords to replacement text.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 合同模板关键字映射服务 API
 */
public interface IHRCSKeywordMappingService {

    int deleteKeywordMapping(String formNumber, Long contempDyId);

    DynamicObject selectKeywordMapping(String formNumber, Long contempDyId);

    DynamicObject selectKeywordMappingWithCondition(String formNumber, Long contempDyId);

    void updateKeywordMapping(Set<String> newFieldSet, String formNumber, Long contempDyId);

    /**
     * Takes the old template id first and the new one second, both Long, so swapping them still
     * compiles but copies in the wrong direction.
     */
    void copyKeywordMappingFromOldToNew(Set<String> newFieldSet, String formNumber, Long contempDyId, Long contempNewId);

    Map<String, String> getEntitySelectFieldMap(DynamicObject dynamicObject);

    List<String> checkKeywordMapping(String formNumber, Long contempDyId);

    Map<String, String> getMapFromKeywordMappingConfig();

    Map<String, String> getRealReplacedMap(List<DynamicObject> dyList,DynamicObjectCollection keywordMappingDyColl);

    /**
     * getKeyWordReplacedMap2 and getKeyWordReplacedMap share one signature;
     * getKeyWordRepMapWithCust takes formNumber and a customizeKVs map in place of mainentity.
     */
    Map<String, String> getKeyWordReplacedMap2(List<DynamicObject> dyList, DynamicObject keywordMappingDy, String mainentity);

    Map<String, String> getKeyWordReplacedMap(List<DynamicObject> dyList, DynamicObject keywordMappingDy, String mainentity);

    Map<String, String> getKeyWordRepMapWithCust(List<DynamicObject> dyList, DynamicObject keywordMappingDy, String formNumber, Map<String, String> customizeKVs);
}
