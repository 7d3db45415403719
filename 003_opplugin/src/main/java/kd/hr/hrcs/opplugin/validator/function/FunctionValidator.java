/*
 * Validates custom function records on save and delete. On save, each record goes through three
 * checks in turn, and each check runs even if an earlier one failed. The first scans text fields
 * for XSS. The second checks the function body line by line against the header fields and the
 * parameter rows, then compiles it through CodeUtils with the gathered imports. The third makes
 * sure no other hrcs_function record has the same define. On delete, it looks through every
 * formula entity from FormulaUtils for current-version formulas whose dependentfunc holds this
 * function's unique code. Any match blocks the deletion.
 */
package kd.hr.hrcs.opplugin.validator.function;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.cal.FormulaAnalysis;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.XSSCheckUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hrcs.common.util.CodeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 自定义函数校验器
 */
public class FunctionValidator extends HRDataBaseValidator {
    // 日志
    private static final Log LOGGER = LogFactory.getLog(FunctionValidator.class);
    // 属性、实体
    private static final String UNIQUE_CODE = "uniquecode";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String EXAMPLE = "example";
    private static final String PARAMS = "params";
    private static final String PARAM_NAME = "paramname";
    private static final String PARAM_DESC = "paramdesc";
    /**
     * Header fields scanned for XSS text. Each name is looked up as a property of the record's
     * type, and the result is passed straight to getString.
     */
    private static final List<String> XSS_CHECK_FIELDS = Lists.newArrayList(
            NAME,
            DESCRIPTION,
            EXAMPLE
    );

    /**
     * Fields scanned in every row of the params entry, not on the header.
     */
    private static final List<String> XSS_CHECK_ENTITY_FIELDS = Lists.newArrayList(
            PARAM_NAME,
            PARAM_DESC
    );

    @Override
    public void validate() {
        super.validate();
        // Only the "save" and "delete" keys run checks here; any other key leaves the records to
        // the base validation alone.
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 保存操作
        if ("save".equals(operateKey)) {
            // The three checks are independent, so one record can collect errors from the XSS,
            // body and define checks in the same pass.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                //xss校验
                checkXSSValidate(dataEntity);

                // 校验函数体
                checkFuncExp(dataEntity);
                // 校验函数定义唯一性
                checkFunKey(dataEntity);
            }
        }
        // 删除操作
        else if ("delete".equals(operateKey)) {
            // 获取所有维护了公式引用的公式的数据仓库
            List<HRBaseServiceHelper> childHelpers = FormulaUtils.getFormulaTplAllChildMetaServiceHelper();
            // The formula helpers are fetched once before the loop and shared by every record
            // being deleted.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                //校验其他公式有没有引用该函数
                checkFunctionQuote(dataEntity, childHelpers);
            }
        }
    }

    /**
     * 校验函数定义{define}唯一性
     */
    private void checkFunKey(ExtendedDataEntity dataEntity) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_function");
        DynamicObject data = dataEntity.getDataEntity();
        // Finds every function record, including this one once stored, whose define equals the one
        // being saved.
        QFilter funKey = new QFilter("define", "=", data.getString("define"));
        DynamicObject[] funcs = hrBaseServiceHelper.query("id", new QFilter[]{funKey});
        if (funcs == null || funcs.length == 0) {
            return;
        }
        // The define counts as unique only if every match is this record. For example, saving id
        // 10 while ids 10 and 12 both hold "sumAge" fails on 12 and raises the error.
        boolean alike = Arrays.stream(funcs).allMatch(fun -> fun.getString("id").equalsIgnoreCase(data.getString("id")));
        if (!alike) {
            addErrorMessage(dataEntity, ResManager.loadKDString("函数定义值重复，请修改后重试", "FunctionSaveValidator_18", "hrmp-hrcs-opplugin"));
        }
    }

    /**
     * 校验函数体格式
     *
     * @param dataEntity 自定义函数单据
     */
    private void checkFuncExp(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection params = data.getDynamicObjectCollection(PARAMS);

        // 校验编码和名称是否包含特殊字符
        String number = data.getString("number");
        // Each of these field checks returns on failure, so later checks and the compile step
        // never run for that record.
        if (HRStringUtils.isContainJavaVariableForbidChar(number)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("编码不能包含特殊字符、空格", "FunctionSaveValidator_0", "hrmp-hrcs-opplugin"));
            return;
        }
        String name = data.getString(NAME);
        if (HRStringUtils.isContainSpecialChar(name)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("名称不能包含特殊字符、空格", "FunctionSaveValidator_19", "hrmp-hrcs-opplugin"));
            return;
        }

        // 校验函数定义，是否是英文
        String define = data.getString("define");
        // The define must be English characters because it must also appear as the method name in
        // the body's first line.
        if (!HRStringUtils.isEnglishChar(define)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("函数定义只能维护英文字符", "FunctionSaveValidator_1", "hrmp-hrcs-opplugin"));
            return;
        }
        // 函数体不能为空
        String funcExp = data.getString("funcexp");
        if (HRStringUtils.isEmpty(funcExp)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("函数体不能为空", "FunctionSaveValidator_2", "hrmp-hrcs-opplugin"));
            return;
        }
        // 校验函数体,只能维护一个公共方法(public)
        String[] expArray = funcExp.split("\n");
        // 判断函数有没有返回值
        boolean isHasReturn = false;
        // Blank lines are skipped. Index 0 is checked as the method header, and every later line
        // is checked as body.
        for (int i = 0; i < expArray.length; i++) {
            if (HRStringUtils.isEmpty(expArray[i]))
                continue;
            if (i == 0) {
                // Errors found in the header are recorded but do not stop the scan, so body-line
                // errors can be reported for the same record too.
                checkFuncHead(dataEntity, expArray[i], params);
                continue;
            }
            // This is plain substring matching, so an identifier such as "deleted" or a string
            // literal holding "query" is rejected as well.
            if (expArray[i].contains("query") || expArray[i].contains("drop") || expArray[i].contains("delete")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("函数体不能维护query、drop和delete等关键字", "FunctionSaveValidator_3", "hrmp-hrcs-opplugin"));
                return;
            }
            // Only the header line may contain "public", so any later occurrence is taken as a
            // second method.
            if (expArray[i].contains("public")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("函数体只能存在一个函数", "FunctionSaveValidator_4", "hrmp-hrcs-opplugin"));
                return;
            }
            // Also substring based: any line containing "return", even inside a word, satisfies
            // the return requirement.
            if (expArray[i].contains("return"))
                isHasReturn = true;
            // 如果是最后一行没有结尾的}
            if (i == (expArray.length - 1) && !expArray[i].endsWith("}")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("函数体维护错误，没有以}结尾", "FunctionSaveValidator_5", "hrmp-hrcs-opplugin"));
                return;
            }
        }
        if (!isHasReturn) {
            addErrorMessage(dataEntity, ResManager.loadKDString("函数体内缺少返回值", "FunctionSaveValidator_6", "hrmp-hrcs-opplugin"));
            return;
        }


        // Compilation runs only after all the text checks above pass. The exception's message is
        // used directly as the error text.
        try {
            // 校验语法
            CodeUtils.checkJavaFunctionCode(FormulaParse.class, funcExp, getImportPackageSet(dataEntity));
        } catch (Exception e) {
            // 错误
            addErrorMessage(dataEntity, e.getMessage());
        }
    }

    /**
     * 校验函数体函数头部
     */
    private void checkFuncHead(ExtendedDataEntity dataEntity, String firstLine, DynamicObjectCollection params) {
        if (!firstLine.startsWith("public")) {
            addErrorMessage(dataEntity, ResManager.loadKDString("函数体没有以public开始", "FunctionSaveValidator_7", "hrmp-hrcs-opplugin"));
            return;
        }
        // Both parentheses must be present, because the substrings below index them and would
        // throw if either were missing.
        if (firstLine.indexOf('(') < 0 || firstLine.indexOf(')') < 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("函数体第一行缺少括号", "FunctionSaveValidator_8", "hrmp-hrcs-opplugin"));
            return;
        }

        // Takes the text between "public" and the first "(". For "public Integer addOne(Integer a)
        // {" this gives "Integer addOne", which splits into the return type and the method name.
        String head = firstLine.substring("public".length(), (firstLine.indexOf('('))).trim();
        // 校验数据类型和函数定义名，第一行长度
        String[] headArray = head.split(" ");
        // Extra modifiers, doubled spaces or generic types that contain spaces give more than two
        // pieces and are rejected here.
        if (headArray.length != 2) {
            addErrorMessage(dataEntity, ResManager.loadKDString("函数体不正确", "FunctionSaveValidator_9", "hrmp-hrcs-opplugin"));
            return;
        }

        DynamicObject data = dataEntity.getDataEntity();
        String funcDefine = data.getString("define");
        String funcDataType = data.getString("funcdatatype");

        // 校验数据类型，必须和实体属性相同
        if (!HRStringUtils.equals(funcDataType, headArray[0].trim())) {
            addErrorMessage(dataEntity, ResManager.loadKDString("函数体中返回值类型与单据头中维护的不一致", "FunctionSaveValidator_10", "hrmp-hrcs-opplugin"));
            return;
        }
        if (!HRStringUtils.equals(funcDefine.trim(), headArray[1].trim())) {
            addErrorMessage(dataEntity, ResManager.loadKDString("函数体中函数定义名与单据头中维护的不一致", "FunctionSaveValidator_11", "hrmp-hrcs-opplugin"));
            return;
        }
        // Parameters are compared only once the return type and name both match.
        checkParam(dataEntity, params, firstLine);
    }


    /**
     * 检验入参数量是否相同，是否准确对应
     */
    private void checkParam(ExtendedDataEntity dataEntity, DynamicObjectCollection params, String firstLine) {
        // Takes the text between the first "(" and the first ")". For "(Integer a, String b)" that
        // is "Integer a, String b".
        String param = firstLine.substring(firstLine.indexOf('(') + 1, firstLine.indexOf(')'));
        // Passes when there are no parameters on either side. Empty text with rows present splits
        // into one empty piece, so one row passes the count and then fails as parameter 1.
        if (param.length() == 0 && params.size() == 0)
            return;

        // 入参个数不正确
        String[] paramArray = param.split(",");
        if (paramArray.length != params.size()) {
            addErrorMessage(dataEntity, ResManager.loadKDString("函数体中参数个数与参数列表中的不一致", "FunctionSaveValidator_12", "hrmp-hrcs-opplugin"));
            return;
        }
        // Rows are paired with the declared parameters by position, so the order of the params
        // entry must match the order in the signature.
        int seq = 0;
        String paramDataType = null;
        String paramType = null;
        for (DynamicObject paramData : params) {
            paramDataType = paramData.getString("paramdatatype");

            // 校验参数维护是否正确,并获取数据类型
            paramType = getParamType(paramArray[seq].trim());
            if (paramType == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("函数体中第%s个参数维护不正确", "FunctionSaveValidator_13", "hrmp-hrcs-opplugin"), seq + 1));
                return;
            }
            // 校验参数数据类型正确性
            if (!HRStringUtils.equals(paramDataType, paramType)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("函数体中第%s个参数类型与参数列表中的不一致", "FunctionSaveValidator_14", "hrmp-hrcs-opplugin"), seq + 1));
                return;
            }
            seq++;
        }
    }

    /**
     * 返回参数的数据类型，如传入Integer a，则返回Integer
     */
    private String getParamType(String param) {
        // Returns null for empty text or for anything other than exactly a type and a name. For
        // example, "final Integer a" has three pieces and gives null.
        if (HRStringUtils.isEmpty(param))
            return null;
        String[] array = param.trim().split(" ");
        if (array.length != 2)
            return null;
        return array[0].trim();
    }

    /**
     * 获取需要引入class类加载路径
     */
    private Set<String> getImportPackageSet(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        // A set, so a type used by several parameters and the return value is imported only once.
        Set<String> importCodes = new HashSet<>();

        //参数引入
        DynamicObjectCollection parameterList = data.getDynamicObjectCollection(PARAMS);
        if (parameterList != null && parameterList.size() > 0) {
            for (DynamicObject parameter : parameterList) {
                String parameterType = parameter.getString("paramdatatype");

                // Types that CodeUtils maps to no import code add nothing.
                CodeUtils.getImportCodeByClassType(parameterType)
                        .ifPresent(importCodes::add);
            }
        }

        //函数返回值类型引入
        CodeUtils.getImportCodeByClassType(data.getString("funcdatatype"))
                .ifPresent(importCodes::add);
        //其他自定义引入
        DynamicObjectCollection custImportJarCodes = data.getDynamicObjectCollection("importentry");
        if (custImportJarCodes != null && custImportJarCodes.size() > 0) {
            for (DynamicObject custImport : custImportJarCodes) {
                // Custom import codes are trimmed, and empty entries are left out.
                String importJarCode = custImport.getString("importcode");
                if (HRStringUtils.isNotEmpty(importJarCode)) {
                    importCodes.add(importJarCode.trim());
                }
            }
        }

        //公式依赖包
        importCodes.addAll(FormulaAnalysis.getFormulaImportPackage());

        return importCodes;
    }

    /**
     * 校验函数是否被公式引用
     */
    private void checkFunctionQuote(ExtendedDataEntity dataEntity, List<HRBaseServiceHelper> helpers) {
        DynamicObject data = dataEntity.getDataEntity();

        String uniqueCode = data.getString(UNIQUE_CODE);
        // With no unique code or no formula entities, nothing is queried and the deletion is not
        // blocked.
        if (HRStringUtils.isEmpty(uniqueCode) || CollectionUtils.isEmpty(helpers)) {
            return;
        }
        // Matches the code followed by a comma anywhere in dependentfunc. For example,
        // "F001,F002," matches both F001 and F002. Only current versions are searched.
        QFilter uniqueCodeFilter = new QFilter("dependentfunc", "like", "%" + uniqueCode + ",%");
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter[] queryFilter = new QFilter[]{uniqueCodeFilter, isCurrentFilter};
        DynamicObject[] formulaNames;
        for (HRBaseServiceHelper helper : helpers) {
            try {
                // A query that fails on one entity is logged and skipped, so formulas in that
                // entity cannot block the deletion.
                formulaNames = helper.queryOriginalArray("id,name", queryFilter);
            } catch (Exception e) {
                LOGGER.error("query_formula_obj_error:", e);
                continue;
            }
            if (Objects.nonNull(formulaNames) && formulaNames.length > 0) {
                // Formula names are deduplicated and joined with commas. Only the first entity
                // with matches is reported before returning.
                List<String> names = Stream.of(formulaNames).map(dy -> dy.getString("name")).distinct().collect(Collectors.toList());
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(helper.getEntityName());
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("该函数在[%1$s]中被公式：%2$s 引用,不能删除", "FunctionSaveValidator_15", "hrmp-hrcs-opplugin"), type.getDisplayName().getLocaleValue(), StringUtils.join(names, ",")));
                return;
            }
        }
    }

    /**
     * XSS非法文本校验
     */
    private void checkXSSValidate(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        for (String field : XSS_CHECK_FIELDS) {

            String fieldValue;
            // The property is read by name from the record's own type, and its display name is
            // used to label the error.
            IDataEntityProperty property = data.getDataEntityType().getProperties().get(field);
            fieldValue = data.getString(property);

            if (XSSCheckUtils.checkXSS(fieldValue)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("[%1$s]字段存在非法XSS攻击文本请修改", "FunctionSaveValidator_16", "hrmp-hbp-opplugin"), property.getDisplayName().getLocaleValue()));
                return;
            }
        }

        // The outer loop is by field, so every row's paramname is checked before any paramdesc.
        // The first hit returns and ends the XSS check.
        for (String field : XSS_CHECK_ENTITY_FIELDS) {

            String fieldValue;
            DynamicObjectCollection params = data.getDynamicObjectCollection(PARAMS);
            for (int index = 0; index < params.size(); index++) {
                DynamicObject param = params.get(index);
                IDataEntityProperty property = param.getDataEntityType().getProperties().get(field);
                fieldValue = param.getString(property);

                if (XSSCheckUtils.checkXSS(fieldValue)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("参数第[%1$s]行的[%2$s]字段存在非法XSS攻击文本请修改", "FunctionSaveValidator_17", "hrmp-hbp-opplugin"), index + 1, property.getDisplayName().getLocaleValue()));
                    return;
                }
            }
        }
    }

}
