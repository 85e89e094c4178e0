// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.testing;

import io.braberix.spi.type.BigintType;
import io.braberix.spi.type.BooleanType;
import io.braberix.spi.type.DecimalType;
import io.braberix.spi.type.DoubleType;
import io.braberix.spi.type.IntegerType;
import io.braberix.spi.type.RealType;
import io.braberix.spi.type.SmallintType;
import io.braberix.spi.type.TimestampType;
import io.braberix.spi.type.TinyintType;
import io.braberix.spi.type.Type;
import io.braberix.spi.type.TypeManager;
import io.braberix.spi.type.TypeSignature;
import io.braberix.spi.type.VarbinaryType;
import io.braberix.spi.type.VarcharType;
import io.braberix.type.JsonType;

import java.util.List;

/**
 * Resolves the type names the engine knows, such as bigint, varchar(10) or decimal(10,2).
 */
public class TestingTypeManager
        implements TypeManager
{
    @Override
    public Type getType(TypeSignature signature)
    {
        List<String> parameters = signature.getParameters();
        // Only the base names below resolve; signatures such as array, map, row or date throw
        // IllegalArgumentException in this stub, whereas the engine resolves them.
        switch (signature.getBase()) {
            case "bigint":
                return BigintType.BIGINT;
            case "integer":
            case "int":
                return IntegerType.INTEGER;
            case "smallint":
                return SmallintType.SMALLINT;
            case "tinyint":
                return TinyintType.TINYINT;
            case "boolean":
                return BooleanType.BOOLEAN;
            case "double":
                return DoubleType.DOUBLE;
            case "real":
                return RealType.REAL;
            case "varbinary":
                return VarbinaryType.VARBINARY;
            case "timestamp":
                return TimestampType.TIMESTAMP;
            case "json":
                return JsonType.JSON;
            case "varchar":
                return parameters.isEmpty() ? VarcharType.VARCHAR : VarcharType.createVarcharType(Integer.parseInt(parameters.get(0)));
            case "decimal":
                return DecimalType.createDecimalType(Integer.parseInt(parameters.get(0)), parameters.size() > 1 ? Integer.parseInt(parameters.get(1)) : 0);
            default:
                throw new IllegalArgumentException("Unknown type " + signature);
        }
    }
}
