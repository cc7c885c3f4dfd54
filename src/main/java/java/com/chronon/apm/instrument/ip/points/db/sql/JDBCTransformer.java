/*
 * Rewrites the bytecode of concrete PreparedStatement classes as they load, so that each carries a
 * private String field with a public getter and setter under SQLHolder. doTransform filters out
 * interfaces, dynamic proxies, classes that are not statements and classes whose super class
 * already gets the field. It then runs the class through SQLHolderAdder, which appends the
 * interface in visit and emits the field and both methods in visitEnd. No state is kept between
 * classes: each call builds its own writer and adder.
 */
package java.com.chronon.apm.instrument.ip.points.db.sql;

import java.com.chronon.apm.instrument.AbstractTransformer;
import java.com.chronon.apm.instrument.ip.clspoints.ClassPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassWriter;
import java.com.chronon.apm.libs.org.objectweb.asm.FieldVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.MethodVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.com.chronon.apm.libs.org.objectweb.asm.Type;
import java.util.Arrays;

import javax.annotation.CheckForNull;

/**
 * Gives every PreparedStatement class a field holding the SQL it was prepared with, reached through
 * {@link SQLHolder}: NewPreparedStatementIP stores the SQL when a statement is prepared and
 * PreparedStatementIP reads it when the statement runs.
 */
public class JDBCTransformer extends AbstractTransformer {

  /**
   * Implemented by the transformed classes. No java.sql type appears here: on Java 9+ the boot
   * loader, which loads the agent, cannot see the java.sql module.
   */
  public interface SQLHolder {
    /**
     * Returns null while nothing has been stored, since the added field starts out null.
     */
    @CheckForNull
    String _apmGetSQL();

    /**
     * Overwrites any earlier value, so the last write wins.
     */
    void _apmSetSQL(String sql);
  }

  private static final ClassPoint PREPARED_STATEMENT = new InterfacePoint("java.sql.PreparedStatement");

  /**
   * Slash-separated internal name, the form that the class file's interface list needs.
   */
  private static final String HOLDER = Type.getInternalName(SQLHolder.class);
  private static final String FIELD_NAME = "_apmSQL";
  /**
   * JVM descriptor of String; the getter and setter descriptors below must agree with it.
   */
  private static final String FIELD_DESC = "Ljava/lang/String;";

  @Override
  protected byte[] doTransform(ClassLoader loader, String className, byte[] classfileBuffer, ClassReader classReader) {
    // Dynamic proxies pass every call to their handler and hold no state of their own.
    if (InstrumentationHelper.isInterface(classReader.getAccess())
        || "java/lang/reflect/Proxy".equals(classReader.getSuperName())
        || !PREPARED_STATEMENT.matches(loader, classReader)
        || superIsPreparedStatement(loader, classReader.getSuperName())) {
      // Null means there are no new bytes for this class.
      return null;
    }

    // The class's own methods are copied unchanged, frames included, and the two added methods
    // have no branches, so nothing needs computing.
    ClassWriter classWriter = new ClassWriter(classReader, 0);
    // Handing the reader to the writer lets the unchanged methods be copied as raw bytes; visit
    // always runs before visitEnd, so className is set before it is used.
    classReader.accept(new SQLHolderAdder(classWriter), 0);
    return classWriter.toByteArray();
  }

  /**
   * A super class that is a PreparedStatement gets the field and methods itself when it is loaded
   * (before its subclasses), so its subclasses inherit them and must not declare them again.
   */
  private static boolean superIsPreparedStatement(@CheckForNull ClassLoader loader, @CheckForNull String superName) {
    // A null super name, which only java.lang.Object has, and Object itself cannot carry the
    // field.
    if (superName == null || "java/lang/Object".equals(superName)) {
      return false;
    }
    // If the super class's bytes cannot be found, readClass gives null and the class gets its own
    // field.
    ClassReader superReader = InstrumentationHelper.readClass(loader, superName);
    return superReader != null && PREPARED_STATEMENT.matches(loader, superReader);
  }

  /**
   * The history is left to IPTransformer, which instruments the same classes afterwards.
   */
  @Override
  protected boolean useInstrumentationHistory() {
    return false;
  }

  /**
   * Adds SQLHolder to the interfaces, the field and the two methods reading and writing it.
   */
  private static class SQLHolderAdder extends ClassVisitor {
    /**
     * Internal name of the class being rewritten, set in visit and used as the owner of the field
     * instructions in visitEnd.
     */
    private String className;

    SQLHolderAdder(ClassVisitor cv) {
      super(Opcodes.ASM9, cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      className = name;
      // Appends to the existing list: {PreparedStatement} becomes {PreparedStatement, SQLHolder},
      // and an empty list becomes {SQLHolder}.
      String[] withHolder = Arrays.copyOf(interfaces, interfaces.length + 1);
      withHolder[interfaces.length] = HOLDER;
      super.visit(version, access, name, signature, superName, withHolder);
    }

    @Override
    public void visitEnd() {
      // Emitted in visitEnd, after all of the class's own members; transient keeps the field out
      // of default serialization.
      FieldVisitor fv = super.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC,
          FIELD_NAME, FIELD_DESC, null, null);
      fv.visitEnd();

      // aload this, getfield, areturn: the stack peaks at 1 and the only local is this, hence maxs
      // (1, 1).
      MethodVisitor getter = super.visitMethod(Opcodes.ACC_PUBLIC, "_apmGetSQL", "()Ljava/lang/String;", null, null);
      getter.visitCode();
      getter.visitVarInsn(Opcodes.ALOAD, 0);
      getter.visitFieldInsn(Opcodes.GETFIELD, className, FIELD_NAME, FIELD_DESC);
      getter.visitInsn(Opcodes.ARETURN);
      getter.visitMaxs(1, 1);
      getter.visitEnd();

      // Pushes this and sql before putfield, so the stack peaks at 2 and the locals are this and
      // sql, hence maxs (2, 2).
      MethodVisitor setter = super.visitMethod(Opcodes.ACC_PUBLIC, "_apmSetSQL", "(Ljava/lang/String;)V", null, null);
      setter.visitCode();
      setter.visitVarInsn(Opcodes.ALOAD, 0);
      setter.visitVarInsn(Opcodes.ALOAD, 1);
      setter.visitFieldInsn(Opcodes.PUTFIELD, className, FIELD_NAME, FIELD_DESC);
      setter.visitInsn(Opcodes.RETURN);
      setter.visitMaxs(2, 2);
      setter.visitEnd();

      super.visitEnd();
    }
  }
}
