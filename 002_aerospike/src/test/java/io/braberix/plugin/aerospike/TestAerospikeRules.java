package io.braberix.plugin.aerospike;

import io.airlift.slice.Slices;
import io.braberix.plugin.aerospike.filter.FilterExpBuilder;
import io.braberix.plugin.aerospike.filter.PolicyFilterFactory;
import io.braberix.plugin.aerospike.filter.PredExpBuilder;
import io.braberix.spi.PrestoException;
import io.braberix.spi.StandardErrorCode;
import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.Connector;
import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.predicate.Domain;
import io.braberix.spi.predicate.Range;
import io.braberix.spi.predicate.ValueSet;
import io.braberix.spi.type.BooleanType;
import io.braberix.spi.type.DecimalType;
import io.braberix.spi.type.DoubleType;
import io.braberix.spi.type.IntegerType;
import io.braberix.spi.type.RealType;
import io.braberix.spi.type.SmallintType;
import io.braberix.spi.type.TinyintType;
import io.braberix.spi.type.Type;
import io.braberix.spi.type.VarbinaryType;
import io.braberix.stubs.aerospike.AerospikeStandInServer;
import io.braberix.type.JsonType;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static io.braberix.plugin.aerospike.AerospikeTesting.column;
import static io.braberix.plugin.aerospike.AerospikeTesting.connector;
import static io.braberix.plugin.aerospike.AerospikeTesting.createTableAs;
import static io.braberix.plugin.aerospike.AerospikeTesting.get;
import static io.braberix.plugin.aerospike.AerospikeTesting.put;
import static io.braberix.plugin.aerospike.AerospikeTesting.read;
import static io.braberix.plugin.aerospike.AerospikeTesting.row;
import static io.braberix.plugin.aerospike.AerospikeTesting.session;
import static io.braberix.plugin.aerospike.AerospikeTesting.utf8;
import static io.braberix.spi.type.BigintType.BIGINT;
import static io.braberix.spi.type.VarcharType.VARCHAR;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

/**
 * The rules the connector rests on: the sink's type conversions and their errors, strict schemas, the
 * filters both builders give the server, and the required record key.
 */
public class TestAerospikeRules {
    private AerospikeStandInServer server;
    /**
     * Reports an older build, so PolicyFilterFactory gives the predicate-expression builder for
     * it; only testFilters uses this server.
     */
    private AerospikeStandInServer oldServer;

    @BeforeClass
    public void startServers() throws IOException {
        server = AerospikeStandInServer.start(0, "5.2.0.0", "data");
        oldServer = AerospikeStandInServer.start(0, "4.9.0.0", "data");
    }

    /**
     * alwaysRun closes both servers even when setup or a test fails, so their listening sockets
     * are not left open.
     */
    @AfterClass(alwaysRun = true)
    public void stopServers() {
        server.close();
        oldServer.close();
    }

    @Test
    public void testTypeConversions() {
        Connector connector = connector(server);
        // Integer columns take long values, and REAL takes the float's bits in a long:
        // Float.floatToIntBits(1.5f) must come back as the double 1.5. The varbinary slice covers
        // bytes 1 and 2 of {0, 1, 2}, so storing {1, 2} shows that only the slice's own bytes are
        // written, not the whole backing array.
        createTableAs(connector, session(connector, Map.of()), "data.types", List.of(column("__key", VARCHAR),
                column("b", BooleanType.BOOLEAN), column("i", IntegerType.INTEGER), column("s", SmallintType.SMALLINT),
                column("t", TinyintType.TINYINT), column("r", RealType.REAL), column("d", DoubleType.DOUBLE),
                column("m", JsonType.JSON), column("l", JsonType.JSON), column("n", BIGINT), column("v", VarbinaryType.VARBINARY)),
                new Object[] {utf8("k"), true, 7L, 300L, -5L, (long) Float.floatToIntBits(1.5f), 2.25, utf8("{\"a\":[1]}"),
                        utf8("[\"x\"]"), null, Slices.wrappedBuffer(new byte[] {0, 1, 2}, 1, 2)});
        // A boolean is stored as a bool bin, a null cell as no bin, a varbinary as its cell's bytes alone.
        Map<String, Object> stored = get(server, "data", "types", "k");
        // The bytes are removed and checked on their own because Map equality compares byte arrays
        // by reference, while assertEquals on two arrays compares their contents.
        assertEquals((byte[]) stored.remove("v"), new byte[] {1, 2});
        // Every integer width comes back as a long (7, 300, -5), REAL comes back widened to 1.5,
        // the JSON object and array become a map and a list with the number 1 as a Long, and the
        // null column n leaves no entry.
        assertEquals(stored, Map.of("b", true, "i", 7L, "s", 300L, "t", -5L, "r", 1.5, "d", 2.25,
                "m", Map.of("a", List.of(1L)), "l", List.of("x")));
    }

    @DataProvider
    public Object[][] badValues() {
        // Each value lies just outside its column type: 1L << 31 is 2147483648, one above
        // Integer.MAX_VALUE; 40000 is above the smallint limit of 32767; 200 is above the tinyint
        // limit of 127. The JSON text 5 is a bare number rather than an object or array, and the
        // DECIMAL(10,2) column is refused with a PrestoException.
        return new Object[][] {
                {IntegerType.INTEGER, 1L << 31, ArithmeticException.class},
                {SmallintType.SMALLINT, 40000L, IllegalArgumentException.class},
                {TinyintType.TINYINT, 200L, IllegalArgumentException.class},
                {JsonType.JSON, utf8("5"), PrestoException.class},
                {DecimalType.createDecimalType(10, 2), 100L, PrestoException.class}};
    }

    @Test(dataProvider = "badValues")
    public void testConversionErrors(Type type, Object value, Class<? extends Throwable> error) {
        Connector connector = connector(server);
        // Every row uses key k in set bad; the test passes only if the sink throws exactly the
        // listed exception class.
        expectThrows(error, () -> createTableAs(connector, session(connector, Map.of()), "data.bad",
                List.of(column("__key", VARCHAR), column("v", type)), new Object[] {utf8("k"), value}));
    }

    @Test
    public void testStrictSchemas() throws IOException {
        Path descriptions = Files.createTempDirectory("aerospike");
        // The description file, named namespace.set.json, fixes column n as bigint whatever the
        // bins actually hold.
        Files.writeString(descriptions.resolve("data.mixed.json"), "{\"columns\": [{\"name\": \"n\", \"type\": \"bigint\"}]}");
        put(server, "data", "mixed", "k1", "n", 1L);
        // Record k2 stores a string in n, which cannot be read as a bigint.
        put(server, "data", "mixed", "k2", "n", "x");
        Connector strict = connector(server, "aerospike.table-desc-dir=" + descriptions, "aerospike.strict-schemas=true");
        // With strict schemas the mismatched value is read as null instead of failing the whole
        // read.
        assertEquals(read(strict, session(strict, Map.of()), "data.mixed", List.of("__key", "n"), Map.of()),
                List.of(row("k1", 1L), row("k2", null)));
        Connector loose = connector(server, "aerospike.table-desc-dir=" + descriptions);
        // Without strict schemas the string x in a bigint column makes the read fail with a
        // NumberFormatException.
        expectThrows(NumberFormatException.class, () -> read(loose, session(loose, Map.of()), "data.mixed", List.of("n"), Map.of()));
    }

    @DataProvider
    public Object[][] builds() {
        // Pairs each reported build with the filter builder the factory must choose for it.
        return new Object[][] {{"5.2.0.0", FilterExpBuilder.class}, {"4.9.0.0", PredExpBuilder.class}};
    }

    @Test(dataProvider = "builds")
    public void testFilters(String build, Class<?> builder) {
        assertEquals(PolicyFilterFactory.create(build).getClass(), builder);
        // Each run writes to the server that reports its own build, so the four records below are
        // the only ones in data.filtered.
        AerospikeStandInServer target = build.equals("4.9.0.0") ? oldServer : server;
        put(target, "data", "filtered", "f1", "n", 1L, "s", "a");
        put(target, "data", "filtered", "f2", "n", 2L, "s", "b");
        put(target, "data", "filtered", "f3", "n", 3L, "s", "c");
        // f4 has no n bin, to check that comparisons on n never match a record that lacks the bin.
        put(target, "data", "filtered", "f4", "s", "d");
        Connector connector = connector(target);
        Function<Map<String, Domain>, List<List<Object>>> filtered = constraint ->
                read(connector, session(connector, Map.of()), "data.filtered", List.of("__key"), constraint);
        // n = 2 matches only f2; f4 is excluded because it has no n.
        assertEquals(filtered.apply(Map.of("n", Domain.singleValue(BIGINT, 2L))), List.of(row("f2")));
        Domain ac = Domain.create(ValueSet.of(VARCHAR, utf8("a"), utf8("c")), false);
        // A discrete set of strings: s in {a, c} gives f1 and f3.
        assertEquals(filtered.apply(Map.of("s", ac)), List.of(row("f1"), row("f3")));
        Domain above1 = Domain.create(ValueSet.ofRanges(Range.greaterThan(BIGINT, 1L, false)), false);
        // Gives f2 and f3: the record with n = 1 and f4, which has no n, are both left out.
        assertEquals(filtered.apply(Map.of("n", above1)), List.of(row("f2"), row("f3")));
        Domain upTo2 = Domain.create(ValueSet.ofRanges(Range.lessThan(BIGINT, 2L, true)), false);
        // Two constraints must both hold: of f1 and f2, which fall within the n range, only f1
        // also has s in {a, c}.
        assertEquals(filtered.apply(Map.of("n", upTo2, "s", ac)), List.of(row("f1")));
        // A domain that lets null through stays with the engine: the server would drop records without the bin.
        assertEquals(filtered.apply(Map.of("n", Domain.create(ValueSet.of(BIGINT, 2L), true))).size(), 4);
    }

    @Test
    public void testRequireKey() {
        Connector connector = connector(server);
        ConnectorSession session = session(connector, Map.of());
        List<ColumnMetadata> keyed = List.of(column("__key", VARCHAR), column("v", BIGINT));
        List<ColumnMetadata> keyless = List.of(column("v", BIGINT));
        // A table with no __key column is refused with a user error.
        assertEquals(expectThrows(PrestoException.class, () -> createTableAs(connector, session, "data.keyless", keyless,
                new Object[] {1L})).getErrorCode(), StandardErrorCode.GENERIC_USER_ERROR);
        // A key column that is present but null is refused the same way.
        assertEquals(expectThrows(PrestoException.class, () -> createTableAs(connector, session, "data.keyless", keyed,
                new Object[] {null, 1L})).getErrorCode(), StandardErrorCode.GENERIC_USER_ERROR);
        // With insert-require-key=false, rows without a key are accepted.
        Connector free = connector(server, "aerospike.insert-require-key=false");
        createTableAs(free, session, "data.keyless", keyless, new Object[] {1L}, new Object[] {2L});
        // Both keyless rows come back, so each was stored as a separate record rather than the
        // second overwriting the first.
        assertEquals(read(free, session, "data.keyless", List.of("v"), Map.of()), List.of(row(1L), row(2L)));
    }
}
