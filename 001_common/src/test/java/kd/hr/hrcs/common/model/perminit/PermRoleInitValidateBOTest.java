/*
 * Tests how PermRoleInitValidateBO counts errors in five categories, which getErrorRoleNumList
 * returns in order: roles, functions, dimensions, data ranges and field permissions. Function
 * errors count only from column 4, leaving out its entry 0, the header. The other categories count
 * map entries or error role numbers.
 */
package kd.hr.hrcs.common.model.perminit;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.google.common.collect.Sets;

public class PermRoleInitValidateBOTest {

    @Test
    public void countsErrorsPerCategory() {
        Map<Integer, String> roleErr = new HashMap<>();
        roleErr.put(1, "角色编码重复");
        roleErr.put(3, "角色名称为空");
        Map<Integer, Map<Integer, String>> funcErr = new HashMap<>();
        Map<Integer, String> column4 = new HashMap<>();
        column4.put(0, "表头错误");
        column4.put(2, "功能不存在");
        column4.put(5, "功能不存在");
        funcErr.put(4, column4);
        // Column 2's error sits in another column and must not add to the function count, which
        // stays 2 from column 4's entries 2 and 5.
        funcErr.put(2, new HashMap<>(java.util.Collections.singletonMap(7, "其他列")));
        DimInitValidateBO dim = new DimInitValidateBO();
        dim.setAllErrorRoleNumSet(Sets.newHashSet("r1"));
        DataRangeInitValidateBO range = new DataRangeInitValidateBO();
        range.setAllErrorRoleNumSet(Sets.newHashSet("r1", "r2", "r3"));
        FieldPermInitValidateBO field = new FieldPermInitValidateBO();

        PermRoleInitValidateBO bo = new PermRoleInitValidateBO(roleErr, funcErr, dim, range, field);

        // roles, function rows of column 4 past the header, dimensions, data ranges, field permissions
        assertEquals(Arrays.asList(2, 2, 1, 3, 0), bo.getErrorRoleNumList());
    }

    @Test
    public void noFunctionColumnCountsNoFunctionError() {
        // Function errors found only in column 3 give zero in every category.
        PermRoleInitValidateBO bo = new PermRoleInitValidateBO(new HashMap<>(),
            new HashMap<>(java.util.Collections.singletonMap(3, new HashMap<>(java.util.Collections.singletonMap(2, "x")))),
            new DimInitValidateBO(), new DataRangeInitValidateBO(), new FieldPermInitValidateBO());
        assertEquals(Arrays.asList(0, 0, 0, 0, 0), bo.getErrorRoleNumList());
    }
}
