/*
 * Serves history-model settings for one entity. getHisEntityEventBo flattens that entity's
 * hrcs_entityevent configuration row into a string map. The two version-compare-column methods
 * delegate to HisVerCpColCfgServiceHelper.
 */
package kd.hr.hrcs.mservice;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.hismodel.HisVerCpColCfgServiceHelper;
import kd.hr.hrcs.mservice.api.IHRCSHismodelService;

public class HRCSHismodelService implements IHRCSHismodelService {

	@Override
	public Map<String, String> getHisEntityEventBo(String entity) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityevent");
		QFilter qFilter = new QFilter("entity", QCP.equals, entity);
		// Queries by the entity field and reads back only the columns copied into the map below.
		DynamicObject dy = serviceHelper.queryOriginalOne(
				"entity,customclass,effectdataversion,evententity,setdisabledate,openrevise,ignorefield",qFilter.toArray());
		if (dy == null) {
			// An entity with no configuration row yields an empty immutable map rather than null.
			return Collections.emptyMap();
		}
		Map<String, String> result = new HashMap();
		// The entity entry echoes the argument instead of reading it from the row.
		result.put("entity", entity);
		result.put("customclass", dy.getString("customclass"));
		result.put("effectdataversion", dy.getString("effectdataversion"));
		result.put("evententity", dy.getString("evententity"));
		// The two booleans are encoded differently: setdisabledate becomes "true" or "false",
		// while openrevise becomes "1" or "0".
		result.put("setdisabledate", Boolean.toString(dy.getBoolean("setdisabledate")));
		result.put("openrevise", dy.getBoolean("openrevise") ? "1" : "0");
		result.put("ignorefield",dy.getString("ignorefield"));
		return result;
	}

	@Override
	public Map<String, Map<String, Object>> getEntityVerCpCol(String entityNumber) {
		return HisVerCpColCfgServiceHelper.getEntityVerCpCol(entityNumber);
	}

	@Override
	public List<Map<String, Object>> getEntityVerCpColCfg(String entityNumber){
		return HisVerCpColCfgServiceHelper.getEntityVerCpColCfg(entityNumber);
	}

}
