package kd.hr.hrcs.common.constants.perm;

/**
 * 数据权限用到的实体。
 * 用户角色 hrcs_userrolerelat（user, role, customenable）与角色 hrcs_role（number, isintersection）有相同的分录，
 * customenable 时取用户角色上的，否则取角色上的：
 * orgrangeentry 组织范围（adminorg, includesub, structproject, bsed, bsled），
 * dimentry 维度值（dimension, dimvalue, includesub），
 * dataruleentry 数据规则（entity, permitem, datarule），bddataruleentry 基础资料规则（entity, propkey, datarule）。
 */
public interface HRPermEntityConstants {

    String USER_ROLE = "hrcs_userrolerelat";

    String ROLE = "hrcs_role";

    // 角色功能权限：roleid，分录 roleperm：roleid, bizapp, entity, permitem
    String ROLE_PERM = "perm_roleperm";

    // 实体控权：entitytype，分录 entryentity：dimension, propkey, structproject
    String ENTITY_CTRL = "hrcs_entityctrl";

    // 维度：number
    String DIMENSION = "hrcs_dimension";

    // 数据规则：rule（过滤条件，格式见 HRPermCommonUtil）
    String DATA_RULE = "hrcs_datarule";

    // 行政组织：parentorg, enable
    String ADMIN_ORG = "haos_adminorg";

    // 组织团队：parent
    String ORG_TEAM = "haos_orgteam";

    // 维度编码
    String DIM_ADMIN_ORG = "adminorgteam";

    String DIM_ORG_TEAM = "orgteam";

    String DIM_STRUCT_PROJECT = "structproject";
}
