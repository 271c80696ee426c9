/*
 * An XJC plugin, switched on by the -Xhibernate-java option, that adds JPA annotations to every
 * class generated from the schema. run hands each generated class to addAnnotations.
 * addAnnotations derives a name prefix from the package, marks the class as an entity and table,
 * adds its superclass and interfaces, then annotates each field by its type. The annotation
 * references are looked up again from the code model on each call, so the fields hold only the
 * latest lookup.
 */
package com.hb;

import com.hb.datahub.api.FeedRootNode;
import com.hb.datahub.api.SimpleHibernatable;
import com.sun.codemodel.ClassType;
import com.sun.codemodel.JAnnotatable;
import com.sun.codemodel.JClass;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JFieldVar;
import com.sun.tools.xjc.Options;
import com.sun.tools.xjc.Plugin;
import com.sun.tools.xjc.model.CClassInfo;
import com.sun.tools.xjc.outline.ClassOutline;
import com.sun.tools.xjc.outline.Outline;

import javax.persistence.CascadeType;

import org.xml.sax.ErrorHandler;

public class XjcHibernatePlugin extends Plugin {

    private JClass tableAnnotation;
    private JClass entityAnnotation;
    private JClass oneToOneAnnotation;
    private JClass oneToManyAnnotation;
    private JClass joinColumnAnnotation;


    @Override
    public String getOptionName() {
        return "Xhibernate-java"; // without dash (-)
    }

    @Override
    public String getUsage() {
        return "  -Xhibernate-java        :  enable hibernate codegen for generated code";
    }

    @Override
    public boolean run(Outline model, Options opt, ErrorHandler errorHandler) {
        for (ClassOutline classOutline : model.getClasses()) {
            JDefinedClass implClass = classOutline.implClass;
            // The target model info supplies the package, short name and base class that the
            // generated class alone does not give.
            addAnnotations(model, implClass, classOutline.target);
        }

        return true;
    }

    private void addAnnotations(Outline outline, JDefinedClass definedClass, CClassInfo classInfo) {
        // prefix is built from the last two segments of the owning package name
        String[] names = classInfo.getOwnerPackage().name().split("\\.");
        // A single-segment package gives just that segment; e.g. package
        // "com.hb.datahub" gives prefix "HBDATAHUB".
        String prefix = (names.length > 1 ? names[names.length-2].toUpperCase() : "")+names[names.length-1].toUpperCase();
        annotateClassPersistence(definedClass, outline, classInfo, prefix);
        addExtendsImplementsClauses(definedClass, classInfo);
        for(JFieldVar f  : definedClass.fields().values()){
            annotateFields(f, outline, prefix);
        }

    }

    private void annotateClassPersistence(JAnnotatable c, Outline outline, CClassInfo classInfo, String prefix) {
        entityAnnotation = outline.getCodeModel().ref("javax.persistence.Entity");
        tableAnnotation = outline.getCodeModel().ref("javax.persistence.Table");
        // For example, prefix "HBDATAHUB" and short name "Item" give "HBDATAHUB_ITEM", used as
        // both entity and table name.
        String name = prefix+"_"+classInfo.shortName.toUpperCase();
        c.annotate(entityAnnotation).param("name", name);
        c.annotate(tableAnnotation).param("name", name);
    }
    private void annotateFields(JFieldVar f, Outline outline, String prefix) {
        oneToOneAnnotation = outline.getCodeModel().ref("javax.persistence.OneToOne");
        oneToManyAnnotation = outline.getCodeModel().ref("javax.persistence.OneToMany");
        joinColumnAnnotation = outline.getCodeModel().ref("javax.persistence.JoinColumn");
        String fieldType = f.type().fullName();
        // isReference leaves out primitives such as int, and String and BigInteger are excluded so
        // they map to plain columns.
        if(f.type().isReference() && !(fieldType.equals("java.lang.String")) && !(fieldType.equals("java.math.BigInteger"))){
            // Only a java.util.List type such as "java.util.List<Item>" is one-to-many; any other
            // field of a generated class is one-to-one; values such as Integer stay plain columns.
            if(fieldType.indexOf("<") > -1 && fieldType.substring(0,fieldType.indexOf("<")).equals("java.util.List")){
                f.annotate(oneToManyAnnotation).param("cascade",CascadeType.ALL);
            }else if(f.type() instanceof JDefinedClass && ((JDefinedClass) f.type()).getClassType() == ClassType.CLASS){
                f.annotate(oneToOneAnnotation).param("cascade", CascadeType.ALL);
            }
        }
        // long field names get a shortened join column name
        if(f.name().length() > 17) f.annotate(joinColumnAnnotation).param("name",prefix+"_"+f.name().substring(0,17).toUpperCase());
    }

    private void addExtendsImplementsClauses(JDefinedClass definedClass, CClassInfo classInfo){
        // Every generated class without a base class gets this superclass; subclasses inherit it.
        if(classInfo.getBaseClass() == null) definedClass._extends(SimpleHibernatable.class);
        // Only the class with exactly this short name becomes the feed root. Its getFeedFormat
        // method is inserted as raw source text, so FEED_FORMAT must resolve within the generated
        // class.
        if(classInfo.shortName.equals("HBDATAHUBFEED")){
            definedClass._implements(FeedRootNode.class);
            definedClass.direct("public FEED_FORMAT getFeedFormat() { return FEED_FORMAT.XML; }");
        }
    }

}
