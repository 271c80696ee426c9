/*
 * Runs the XJC code generator with its Hibernate option over a test schema, compiles the generated
 * sources and loads the resulting classes once for all tests. One test unmarshals a sample XML
 * feed, saves it to an in-memory H2 database and reads it back in a new session. The other checks
 * the JPA annotations and naming rules on the generated classes by reflection.
 */
package com.hb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hb.datahub.api.FeedRootNode;
import com.sun.tools.xjc.Driver;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.tools.ToolProvider;
import javax.xml.bind.JAXBContext;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.BeforeClass;
import org.junit.Test;

public class XjcHibernatePluginTest {

    private static Class<?> feed;
    private static Class<?> entry;

    @BeforeClass
    public static void generateAndCompile() throws Exception {
        Path out = Files.createTempDirectory("xjc");
        // A return value of zero means XJC succeeded; the Java sources land in the temporary
        // directory.
        assertEquals(0, Driver.run(new String[] {"-Xhibernate-java", "-p", "com.hb.datahub", "-d", out.toString(),
                "src/test/resources/feed.xsd"}, System.out, System.out));
        List<String> args = Files.walk(out).map(Path::toString).filter(p -> p.endsWith(".java")).collect(Collectors.toList());
        args.add("-cp");
        // The generated sources need the test classpath to resolve FeedRootNode,
        // SimpleHibernatable and the JPA annotations.
        args.add(System.getProperty("java.class.path"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        // The test's own loader is the parent, so the shared API types are the same Class objects
        // here and in the generated code; the cast and the isAssignableFrom checks below depend on
        // this.
        ClassLoader loader = new URLClassLoader(new URL[] {out.toUri().toURL()}, XjcHibernatePluginTest.class.getClassLoader());
        // Lets libraries that look classes up through the thread context loader see the generated
        // classes.
        Thread.currentThread().setContextClassLoader(loader);
        feed = loader.loadClass("com.hb.datahub.HBDATAHUBFEED");
        entry = loader.loadClass("com.hb.datahub.Entry");
    }

    @Test
    public void persistsAnUnmarshalledFeedAndReadsItBack() throws Exception {
        Object xml = JAXBContext.newInstance(feed).createUnmarshaller().unmarshal(new File("src/test/resources/feed.xml"));
        // With hbm2ddl set to create, the schema is built from the annotations of the two classes.
        SessionFactory factory = new Configuration().setProperty("hibernate.connection.url", "jdbc:h2:mem:feed")
                .setProperty("hibernate.hbm2ddl.auto", "create").addAnnotatedClass(feed).addAnnotatedClass(entry)
                .buildSessionFactory();
        Serializable id;
        try (Session session = factory.openSession()) {
            session.beginTransaction();
            // save returns the generated identifier, which the second session uses to load the
            // row.
            id = session.save(xml);
            session.getTransaction().commit();
        }
        // A fresh session keeps the read from returning the instance cached by the saving session.
        try (Session session = factory.openSession()) {
            FeedRootNode read = (FeedRootNode) session.get(feed, id);
            assertEquals(FeedRootNode.FEED_FORMAT.XML, read.getFeedFormat());
            assertEquals("Feed", field(read, "title"));
            assertEquals("depot", field(field(read, "deliveryInformationDetails"), "label"));
            List<?> entries = (List<?>) field(read, "entry");
            // Comparing as a set leaves the order of the returned list unchecked.
            Set<Object> labels = new HashSet<>();
            for (Object e : entries) {
                labels.add(field(e, "label"));
            }
            assertEquals(2, entries.size());
            assertEquals(new HashSet<>(Arrays.asList("one", "two")), labels);
        }
        factory.close();
    }

    @Test
    public void generatedClassesFollowTheMappingRules() throws Exception {
        for (Class<?> c : new Class<?>[] {feed, entry}) {
            // For example, Entry must map to HBDATAHUB_ENTRY for both the entity name and the
            // table name.
            String name = "HBDATAHUB_" + c.getSimpleName().toUpperCase();
            assertEquals(name, c.getAnnotation(Entity.class).name());
            assertEquals(name, c.getAnnotation(Table.class).name());
            for (Field f : c.getDeclaredFields()) {
                assertEquals(f.getType() == List.class, f.isAnnotationPresent(OneToMany.class));
                assertEquals(f.getType() == entry, f.isAnnotationPresent(OneToOne.class));
                // Only names longer than 17 characters get an explicit join column.
                assertEquals(f.getName().length() > 17, f.isAnnotationPresent(JoinColumn.class));
            }
        }
        // The prefix plus the first 17 upper-cased characters of deliveryInformationDetails gives
        // this 27-character name.
        assertEquals("HBDATAHUB_DELIVERYINFORMATI",
                feed.getDeclaredField("deliveryInformationDetails").getAnnotation(JoinColumn.class).name());
        assertTrue(FeedRootNode.class.isAssignableFrom(feed));
        assertFalse(FeedRootNode.class.isAssignableFrom(entry));
    }

    /**
     * Looks only at fields declared on the object's own class, so an inherited field such as id
     * would throw NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
