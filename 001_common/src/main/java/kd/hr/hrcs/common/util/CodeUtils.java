/*
 * Checks a user-written function body by wrapping it in a generated class, FunctionCodeCheck, that
 * extends a template class. The class is compiled in memory with the JDK compiler, and any compile
 * errors become one business exception whose line numbers count from the first line of the body.
 * getImportCodeByClassType supplies fully qualified names, which checkJavaFunctionCode later turns
 * into import lines. It resolves a simple type name against java.lang, java.math, java.util and
 * java.time, in that order. Compiled class bytes go to throwaway in-memory streams, so a check
 * leaves no class files behind.
 */
package kd.hr.hrcs.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 自定义函数代码工具类
 */
public class CodeUtils {

    // 按顺序查找类型所在的包
    private static final List<String> TYPE_PACKAGES = Arrays.asList("java.lang", "java.math", "java.util", "java.time");

    /**
     * Name of the generated class; it also names the in-memory source unit, since javac requires a
     * public class to sit in a file of the same name.
     */
    private static final String CHECK_CLASS = "FunctionCodeCheck";

    /**
     * 把函数体编译为继承模板类的类的方法，编译失败时抛出编译器的错误信息
     *
     * @param templateClass 公式模板类
     * @param funcExp 函数体
     * @param importCodes 需要引入的类
     */
    public static void checkJavaFunctionCode(Class<?> templateClass, String funcExp, Set<String> importCodes) {
        // Each import takes exactly one source line, and the error line offset below relies on
        // that. For example, java.math.BigDecimal becomes import java.math.BigDecimal; while an
        // entry already written as import java.util.List; is kept as is.
        StringBuilder source = new StringBuilder();
        for (String importCode : importCodes) {
            String code = importCode.trim();
            code = code.startsWith("import ") ? code : "import " + code;
            source.append(code.endsWith(";") ? code : code + ";").append('\n');
        }
        // The body is pasted verbatim inside the class, so it must consist of member declarations
        // that may legally appear in a subclass of the template.
        source.append("public class ").append(CHECK_CLASS).append(" extends ").append(templateClass.getName())
            .append(" {\n").append(funcExp).append("\n}\n");

        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        StandardJavaFileManager standard = compiler.getStandardFileManager(diagnostics, Locale.getDefault(), null);
        // Only the output side is overridden: every class file javac would write goes to a fresh
        // ByteArrayOutputStream that nothing reads. Source and class path lookups still go through
        // the standard manager.
        JavaFileManager memory = new ForwardingJavaFileManager<JavaFileManager>(standard) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind,
                FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("mem:///" + className + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        return new ByteArrayOutputStream();
                    }
                };
            }
        };
        // Serves the built source text from memory instead of disk; the string: URI only gives the
        // unit a name ending in .java.
        JavaFileObject unit = new SimpleJavaFileObject(URI.create("string:///" + CHECK_CLASS + ".java"),
            JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        // Adds the jar or directory holding the template class to the JVM class path, so the
        // generated subclass can resolve its superclass.
        String classPath = System.getProperty("java.class.path") + File.pathSeparator
            + new File(templateClass.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
        // -proc:none keeps annotation processors found on the class path from running during the
        // check.
        List<String> options = new ArrayList<>(Arrays.asList("-proc:none", "-classpath", classPath));
        boolean compiled;
        // 关闭文件管理器（同时关闭其委托的标准文件管理器），释放类路径上打开的归档文件
        try (JavaFileManager fileManager = memory) {
            compiled = compiler.getTask(null, fileManager, diagnostics, options, null, Arrays.asList(unit)).call();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!compiled) {
            // 函数体在生成的类中从第 importCodes.size() + 2 行开始
            int offset = importCodes.size() + 1;
            String message = diagnostics.getDiagnostics().stream()
                .filter(d -> d.getKind() == Diagnostic.Kind.ERROR)
                .map(d -> String.format(ResManager.loadKDString("函数体第%1$s行：%2$s", "CodeUtils_0",
                    "hrmp-hrcs-common"), d.getLineNumber() - offset, d.getMessage(Locale.getDefault())))
                .collect(Collectors.joining("\n"));
            // All error messages are joined, one per line, into a single KDBizException, so the
            // caller sees every compile error at once.
            throw new KDBizException(message);
        }
    }

    /**
     * 类型需要的引入，java.lang 下的类型不需要
     *
     * @param classType 类型简名，如 BigDecimal
     * @return 类的全名
     */
    public static Optional<String> getImportCodeByClassType(String classType) {
        // A null or blank name gives empty, the same answer as a java.lang type or a type not
        // found, so the result alone does not tell these cases apart.
        if (classType == null || classType.trim().isEmpty()) {
            return Optional.empty();
        }
        for (String typePackage : TYPE_PACKAGES) {
            try {
                Class.forName(typePackage + "." + classType.trim());
                // The first package in which the class loads wins. BigDecimal is not found in
                // java.lang and resolves to java.math.BigDecimal; String resolves in java.lang and
                // yields empty because it needs no import. The returned name has no import keyword
                // or semicolon; checkJavaFunctionCode adds both.
                return "java.lang".equals(typePackage) ? Optional.empty() : Optional.of(typePackage + "." + classType.trim());
            } catch (ClassNotFoundException e) {
                // 下一个包
            }
        }
        return Optional.empty();
    }
}
