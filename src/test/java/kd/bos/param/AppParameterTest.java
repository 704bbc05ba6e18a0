package kd.bos.param;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.param.AppParam;

class AppParameterTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void savedAppParameterIsReadThroughTheCacheAndInheritedBySubordinates() {
        ParameterWriter.saveSystemParameter(new AppParam(null, TestData.APP_ID, "15", TestData.CHILD, 0L, 0L),
                TestData.paramJson(TestData.APP_FORM, Map.of("mode", "b", "days", 3)));

        Map<String, Object> child = ParameterReader.loadSystemParameterFromCache(null, TestData.APP_ID, "15", TestData.CHILD, 0L);
        Map<String, Object> grandchild = ParameterReader.loadSystemParameterFromCache(null, TestData.APP_ID, "15", TestData.GRANDCHILD, 0L);
        Map<String, Object> root = ParameterReader.loadSystemParameterFromCache(null, TestData.APP_ID, "15", TestData.ROOT, 0L);

        assertEquals("b", child.get("mode"));
        assertEquals(3, child.get("days"));
        assertEquals("b", grandchild.get("mode"));
        assertEquals("a", root.get("mode"));
        assertEquals(7, root.get("days"));
    }
}
