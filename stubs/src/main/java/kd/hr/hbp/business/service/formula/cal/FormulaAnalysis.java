/*
 * Stand-in for the HR base platform class kd.hr.hbp.business.service.formula.cal.FormulaAnalysis.
 * Holds only the members this project calls.
 */
package kd.hr.hbp.business.service.formula.cal;

import java.util.Arrays;
import java.util.List;

public class FormulaAnalysis {

    /** the imports every formula class is compiled with */
    public static List<String> getFormulaImportPackage() {
        return Arrays.asList("java.math.BigDecimal", "java.math.RoundingMode", "java.util.Date", "java.util.List",
            "java.util.Map");
    }
}
