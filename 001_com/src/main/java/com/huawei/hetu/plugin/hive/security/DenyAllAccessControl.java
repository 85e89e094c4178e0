/*
 * Connector access control that refuses everything. Every checkCan default throws
 * AccessDeniedException with the text from getDenyExtraInfo. Every filter returns a new empty
 * collection, so listings show nothing rather than failing. Row filters and column masks return
 * empty Optionals and do not throw. An implementing class only supplies the two strings, and which
 * class is used decides the refusal message.
 */
package com.huawei.hetu.plugin.hive.security;

import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.ConnectorAccessControl;
import io.braberix.spi.connector.ConnectorTransactionHandle;
import io.braberix.spi.connector.SchemaTableName;
import io.braberix.spi.security.AccessDeniedException;
import io.braberix.spi.security.ConnectorIdentity;
import io.braberix.spi.security.Identity;
import io.braberix.spi.security.PrestoPrincipal;
import io.braberix.spi.security.Privilege;
import io.braberix.spi.security.ViewExpression;
import io.braberix.spi.type.Type;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface DenyAllAccessControl
        extends ConnectorAccessControl
{
    /**
     * Becomes the message of every AccessDeniedException thrown by the defaults below.
     */
    String getDenyExtraInfo();

    /**
     * A second string each implementer must provide; the implementations in this package return an
     * empty string.
     */
    String getDenyHelpInfo();

    /**
     * All refusals pass through this one throw, so changing it changes every check at once.
     */
    default void denyAllOperation()
    {
        throw new AccessDeniedException(getDenyExtraInfo());
    }

    /**
     * Schema create, alter, drop and rename are refused whatever schema name is given.
     */
    default void checkCanCreateSchema(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, String schemaName)
    {
        denyAllOperation();
    }

    default void checkCanAlterSchema(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, String schemaName, String alterSchemaType)
    {
        denyAllOperation();
    }

    default void checkCanDropSchema(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, String schemaName)
    {
        denyAllOperation();
    }

    /**
     * Column alteration is refused for any table.
     */
    default void checkCanAlterColumn(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, SchemaTableName tableName)
    {
        denyAllOperation();
    }

    default void checkCanRenameSchema(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, String schemaName, String newSchemaName)
    {
        denyAllOperation();
    }

    /**
     * Showing schemas throws, while filterSchemas below quietly returns nothing, so both paths
     * reveal no schema.
     */
    default void checkCanShowSchemas(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity)
    {
        denyAllOperation();
    }

    /**
     * Ignores the input set and returns an empty mutable set; for example, {a, b} filters to {}.
     */
    default Set<String> filterSchemas(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, Set<String> schemaNames)
    {
        return new HashSet<>();
    }

    /**
     * Table create, drop, rename and comment changes are refused for any table name.
     */
    default void checkCanCreateTable(ConnectorTransactionHandle transaction, ConnectorIdentity identity, SchemaTableName tableName)
    {
        denyAllOperation();
    }

    default void checkCanDropTable(ConnectorTransactionHandle transaction, ConnectorIdentity identity, SchemaTableName tableName)
    {
        denyAllOperation();
    }

    default void checkCanRenameTable(ConnectorTransactionHandle transaction, ConnectorIdentity identity, SchemaTableName tableName, SchemaTableName newTableName)
    {
        denyAllOperation();
    }

    default void checkCanSetTableComment(ConnectorTransactionHandle transaction, ConnectorIdentity identity, SchemaTableName tableName)
    {
        denyAllOperation();
    }

    /**
     * Listing tables in a schema is refused, matching filterTables returning no names.
     */
    default void checkCanShowTablesMetadata(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, String schemaName)
    {
        denyAllOperation();
    }

    /**
     * Every table name is filtered out regardless of input, including an empty input set.
     */
    default Set<SchemaTableName> filterTables(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, Set<SchemaTableName> tableNames)
    {
        return new HashSet<>();
    }

    /**
     * Column metadata cannot be shown, and filterColumns below drops every column.
     */
    @Override
    default void checkCanShowColumnsMetadata(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, SchemaTableName tableName)
    {
        denyAllOperation();
    }

    @Override
    default List<ColumnMetadata> filterColumns(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, SchemaTableName tableName, List<ColumnMetadata> columns)
    {
        // Returns a new empty list, so a table with ten columns shows none.
        return new ArrayList<>();
    }

    /**
     * Adding, dropping and renaming columns are all refused.
     */
    default void checkCanAddColumn(ConnectorTransactionHandle transaction, ConnectorIdentity identity, SchemaTableName tableName)
    {
        denyAllOperation();
    }

    default void checkCanDropColumn(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, SchemaTableName tableName)
    {
        denyAllOperation();
    }

    default void checkCanRenameColumn(ConnectorTransactionHandle transaction, ConnectorIdentity identity, SchemaTableName tableName)
    {
        denyAllOperation();
    }

    @Override
    default void checkCanSelectFromColumns(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, SchemaTableName tableName, Set<String> columnNames)
    {
        // Refused even when the column set is empty, so no select succeeds, including one that
        // reads no columns.
        denyAllOperation();
    }

    /**
     * Insert, delete and update are refused; update is checked further down.
     */
    default void checkCanInsertIntoTable(ConnectorTransactionHandle transaction, ConnectorIdentity identity, SchemaTableName tableName)
    {
        denyAllOperation();
    }

    default void checkCanDeleteFromTable(ConnectorTransactionHandle transaction, ConnectorIdentity identity, SchemaTableName tableName)
    {
        denyAllOperation();
    }

    /**
     * View creation and dropping are refused, as is creating a view over selected columns.
     */
    default void checkCanCreateView(ConnectorTransactionHandle transaction, ConnectorIdentity identity, SchemaTableName viewName)
    {
        denyAllOperation();
    }

    default void checkCanDropView(ConnectorTransactionHandle transaction, ConnectorIdentity identity, SchemaTableName viewName)
    {
        denyAllOperation();
    }

    default void checkCanCreateViewWithSelectFromColumns(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, SchemaTableName tableName, Set<String> columnNames)
    {
        denyAllOperation();
    }

    /**
     * Catalog session properties cannot be set, whatever the property name.
     */
    default void checkCanSetCatalogSessionProperty(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, String propertyName)
    {
        denyAllOperation();
    }

    /**
     * Table grants and revokes are refused regardless of the grant-option flags.
     */
    default void checkCanGrantTablePrivilege(ConnectorTransactionHandle transaction, ConnectorIdentity identity, Privilege privilege, SchemaTableName tableName, PrestoPrincipal grantee, boolean withGrantOption)
    {
        denyAllOperation();
    }

    default void checkCanRevokeTablePrivilege(ConnectorTransactionHandle transaction, ConnectorIdentity identity, Privilege privilege, SchemaTableName tableName, PrestoPrincipal revokee, boolean grantOptionFor)
    {
        denyAllOperation();
    }

    /**
     * All role operations are refused: create, drop, grant, revoke, set and the three show
     * variants.
     */
    default void checkCanCreateRole(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, String role, Optional<PrestoPrincipal> grantor)
    {
        denyAllOperation();
    }

    default void checkCanDropRole(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, String role)
    {
        denyAllOperation();
    }

    default void checkCanGrantRoles(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, Set<String> roles, Set<PrestoPrincipal> grantees, boolean withAdminOption, Optional<PrestoPrincipal> grantor, String catalogName)
    {
        denyAllOperation();
    }

    default void checkCanRevokeRoles(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, Set<String> roles, Set<PrestoPrincipal> grantees, boolean adminOptionFor, Optional<PrestoPrincipal> grantor, String catalogName)
    {
        denyAllOperation();
    }

    default void checkCanSetRole(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, String role, String catalogName)
    {
        denyAllOperation();
    }

    default void checkCanShowRoles(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, String catalogName)
    {
        denyAllOperation();
    }

    default void checkCanShowCurrentRoles(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, String catalogName)
    {
        denyAllOperation();
    }

    default void checkCanShowRoleGrants(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, String catalogName)
    {
        denyAllOperation();
    }

    default void checkCanUpdateTable(ConnectorTransactionHandle transaction, ConnectorIdentity identity, SchemaTableName tableName)
    {
        denyAllOperation();
    }

    /**
     * No row filter is returned rather than a refusal, so this call itself never throws.
     */
    default Optional<ViewExpression> getRowFilter(ConnectorTransactionHandle transactionHandle, Identity identity, SchemaTableName tableName)
    {
        return Optional.empty();
    }

    /**
     * No column mask is returned for any column or type; reads are already refused at the select
     * check.
     */
    default Optional<ViewExpression> getColumnMask(ConnectorTransactionHandle transactionHandle, Identity identity, SchemaTableName tableName, String columnName, Type type)
    {
        return Optional.empty();
    }

    /**
     * Index create, drop, rename, update and show are each refused.
     */
    default void checkCanCreateIndex(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, SchemaTableName tableName)
    {
        denyAllOperation();
    }

    default void checkCanDropIndex(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, SchemaTableName tableName)
    {
        denyAllOperation();
    }

    default void checkCanRenameIndex(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, SchemaTableName indexName, SchemaTableName newIndexName)
    {
        denyAllOperation();
    }

    default void checkCanUpdateIndex(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, SchemaTableName indexName)
    {
        denyAllOperation();
    }

    default void checkCanShowIndex(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, SchemaTableName indexName)
    {
        denyAllOperation();
    }

    /**
     * Table alteration is refused for any table.
     */
    default void checkCanAlterTable(ConnectorTransactionHandle transactionHandle, ConnectorIdentity identity, SchemaTableName tableName)
    {
        denyAllOperation();
    }

    @Override
    default void checkCanAlterView(ConnectorTransactionHandle transaction, ConnectorIdentity identity, SchemaTableName viewName)
    {
        // View alteration is refused for any view.
        denyAllOperation();
    }
}
