/*
 * Maps an engine type to the Hive type name written to the metastore, the reverse of the renames
 * HiveType applies when reading.
 */
package io.braberix.plugin.hive;

import io.braberix.spi.PrestoException;
import io.braberix.spi.type.Type;
import io.braberix.spi.type.TypeSignature;

import static io.braberix.spi.StandardErrorCode.NOT_SUPPORTED;

public class HiveTypeTranslator
        implements TypeTranslator
{
    @Override
    public String translate(Type type)
    {
        TypeSignature signature = type.getTypeSignature();
        // Chooses by base name only; any parameters come along through signature.toString().
        switch (signature.getBase()) {
            case "boolean":
            case "tinyint":
            case "smallint":
            case "bigint":
            case "double":
            case "date":
            case "timestamp":
            case "decimal":
            case "char":
                // These names are the same in both systems, so the signature text is returned
                // whole, for example decimal(10,2).
                return signature.toString();
            case "integer":
                return "int";
            case "real":
                return "float";
            case "varbinary":
                return "binary";
            case "varchar":
                // An unbounded varchar becomes string, while varchar(20) stays varchar(20).
                return signature.getParameters().isEmpty() ? "string" : signature.toString();
            default:
                // Any other base, such as array, is rejected with NOT_SUPPORTED.
                throw new PrestoException(NOT_SUPPORTED, "Unsupported Hive type: " + type);
        }
    }
}
