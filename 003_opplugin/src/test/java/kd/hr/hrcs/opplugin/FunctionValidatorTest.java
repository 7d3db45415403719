/*
 * Checks the save and delete validation of function records. Each kind of bad function is refused
 * with its own message and nothing is stored. A valid function saves and then blocks another
 * function with the same definition. Deletion is refused while a current formula depends on the
 * function's unique code. function builds a valid baseline and applies one change to it. The
 * baseline has number, name and define "getAge", an Integer return type, one Integer parameter
 * "year", unique code "fn_age", and a body whose signature matches all of these. So each case
 * differs from a good function in exactly one respect.
 */
package kd.hr.hrcs.opplugin;

import static kd.hr.hrcs.opplugin.TestData.messages;
import static kd.hr.hrcs.opplugin.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FunctionValidatorTest {

    /**
     * Three lines: the signature, the return statement and a closing brace. The cases edit this
     * text, and the "第2行" case relies on the return being on the second line.
     */
    private static final String BODY = "public Integer getAge(Integer year) {\n    return 2026 - year;\n}";


    private static DynamicObject function(Consumer<DynamicObject> change) {
        DynamicObject function = BusinessDataServiceHelper.newDynamicObject("hrcs_function");
        function.set("number", "getAge");
        function.set("name", "年龄");
        function.set("define", "getAge");
        function.set("funcdatatype", "Integer");
        function.set("funcexp", BODY);
        function.set("uniquecode", "fn_age");
        DynamicObject param = function.getDynamicObjectCollection("params").addNew();
        param.set("paramname", "year");
        param.set("paramdesc", "出生年");
        param.set("paramdatatype", "Integer");
        // The change runs after the baseline is filled, so it can overwrite any field or add
        // parameter rows.
        change.accept(function);
        return function;
    }

    private static OperationResult run(String operation, DynamicObject function) {
        return OperationServiceHelper.executeOperate(operation, "hrcs_function", new DynamicObject[] {function}, null);
    }

    @Before
    public void setUp() {
        // Only the store is reset here; this class sets no request context.
        MemoryStore.get().clear();
    }

    @Test
    public void saveRefusesEachBadFunctionWithItsMessage() {
        // Each key is text that must appear in the result's messages. LinkedHashMap runs the cases
        // in the order written.
        Map<String, Consumer<DynamicObject>> cases = new LinkedHashMap<>();
        cases.put("[名称]字段存在非法XSS攻击文本请修改", f -> f.set("name", "<script>alert(1)</script>"));
        cases.put("参数第[1]行的[参数描述]字段存在非法XSS攻击文本请修改",
            f -> f.getDynamicObjectCollection("params").get(0).set("paramdesc", "<img src=x onerror=alert(1)>"));
        cases.put("编码不能包含特殊字符、空格", f -> f.set("number", "get Age"));
        cases.put("名称不能包含特殊字符、空格", f -> f.set("name", "年龄!"));
        cases.put("函数定义只能维护英文字符", f -> f.set("define", "年龄"));
        cases.put("函数体不能为空", f -> f.set("funcexp", ""));
        // Puts a "delete();" call before the return, so the body holds a forbidden keyword.
        cases.put("函数体不能维护query、drop和delete等关键字", f -> f.set("funcexp", BODY.replace("return", "delete();\n return")));
        cases.put("函数体只能存在一个函数", f -> f.set("funcexp", BODY + "\npublic Integer other() { return 1; }"));
        // Drops the final brace and appends a comment line, so the body no longer ends with "}".
        cases.put("函数体维护错误，没有以}结尾", f -> f.set("funcexp", BODY.substring(0, BODY.length() - 1) + "\n// end"));
        cases.put("函数体内缺少返回值", f -> f.set("funcexp", "public Integer getAge(Integer year) {\n    year++;\n}"));
        cases.put("函数体没有以public开始", f -> f.set("funcexp", BODY.replace("public", "private")));
        // Removing "(Integer year)" leaves the first line with no parentheses.
        cases.put("函数体第一行缺少括号", f -> f.set("funcexp", BODY.replace("(Integer year)", "")));
        cases.put("函数体不正确", f -> f.set("funcexp", BODY.replace("public Integer", "public static Integer")));
        cases.put("函数体中返回值类型与单据头中维护的不一致", f -> f.set("funcdatatype", "Long"));
        cases.put("函数体中函数定义名与单据头中维护的不一致", f -> f.set("funcexp", BODY.replace("getAge", "age")));
        // Adds a second parameter row with only a data type, so the list holds 2 parameters
        // against 1 in the body.
        cases.put("函数体中参数个数与参数列表中的不一致", f -> f.getDynamicObjectCollection("params").addNew().set("paramdatatype", "Integer"));
        // "Integer year" becomes "Integer", so the parameter lacks a name though the count still
        // matches.
        cases.put("函数体中第1个参数维护不正确", f -> f.set("funcexp", BODY.replace("Integer year", "Integer")));
        cases.put("函数体中第1个参数类型与参数列表中的不一致", f -> f.getDynamicObjectCollection("params").get(0).set("paramdatatype", "Long"));
        // The misspelt "yeer" sits on the second line. Only the prefix naming that line is
        // asserted, so any text after it is accepted.
        cases.put("函数体第2行：", f -> f.set("funcexp", BODY.replace("- year", "- yeer")));
        for (Map.Entry<String, Consumer<DynamicObject>> c : cases.entrySet()) {
            OperationResult result = run("save", function(c.getValue()));
            assertFalse(c.getKey(), result.isSuccess());
            // The check is contains, not equals, so other messages in the same result do not fail
            // a case.
            assertTrue(c.getKey() + " <> " + messages(result), messages(result).contains(c.getKey()));
        }
        // None of the refused saves stored a row.
        assertEquals(0, new HRBaseServiceHelper("hrcs_function").query(null).length);
    }

    @Test
    public void aGoodFunctionSavesAndItsDefinitionIsThenTaken() {
        // The valid function also carries an import entry for java.util.ArrayList, which must be
        // accepted.
        OperationResult saved = run("save", function(f -> f.getDynamicObjectCollection("importentry").addNew()
            .set("importcode", "java.util.ArrayList")));
        assertTrue(messages(saved), saved.isSuccess());
        DynamicObject stored = new HRBaseServiceHelper("hrcs_function").queryOne(saved.getSuccessPkIds().get(0));
        assertEquals("getAge", stored.getString("define"));
        // saving it again is no duplicate, another function with its definition is
        assertTrue(messages(run("save", stored)), run("save", stored).isSuccess());
        // The re-save above (run twice, once for the message and once for the condition) is not a
        // duplicate of itself. This function has a new unique code but the same "getAge"
        // definition, so it is refused.
        OperationResult duplicate = run("save", function(f -> f.set("uniquecode", "fn_age2")));
        assertEquals("函数定义值重复，请修改后重试", messages(duplicate));
    }

    @Test
    public void deleteIsRefusedWhileACurrentFormulaUsesTheFunction() {
        // Seeds a template child numbered "test_formula", the same name as the entity the formula
        // rows below are saved in.
        save("hbp_formulatplchild", "number", "test_formula");
        // "dependentfunc" is a comma-separated list of unique codes ending in a comma. F1 is
        // current and lists "fn_age".
        save("test_formula", "name", "F1", "dependentfunc", "fn_age,fn_x,", "iscurrentversion", "1");
        // F0 lists "fn_other" but is not current, so it does not block deleting the second
        // function.
        save("test_formula", "name", "F0", "dependentfunc", "fn_other,", "iscurrentversion", "0");
        DynamicObject used = function(f -> { });
        DynamicObject free = function(f -> f.set("uniquecode", "fn_other"));
        // Both functions are stored through the helper, which skips the save validation.
        new HRBaseServiceHelper("hrcs_function").save(new DynamicObject[] {used, free});

        OperationResult refused = run("delete", used);
        assertEquals("该函数在[薪酬公式]中被公式：F1 引用,不能删除", messages(refused));
        OperationResult deleted = run("delete", free);
        assertTrue(deleted.isSuccess());
        // Only the function in use remains.
        assertEquals(1, new HRBaseServiceHelper("hrcs_function").query(null).length);
    }

}
