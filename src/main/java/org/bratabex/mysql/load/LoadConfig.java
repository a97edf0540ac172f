package org.bratabex.mysql.load;

import static java.util.Collections.emptyList;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LoadConfig {

    public final static String LOAD_IS_INT = "IS_INT";
    public final static String LOAD_BY_CODE = "BY_CODE";

    private Integer poolSize = 10;
    private Integer pageSize = 100;
    private Integer maxThread = 20;
    private Integer delayMinute = 10;

    private List<String> customViews;
    private String mainTable;
    private String mainTableAlias;
    private String mainColumn;
    private String createColumn;
    private String createColumnType;
    private String modifyColumn;
    private String modifyColumnType;
    private String hospitalColumn;
    private String hospitalLoadWay;

    private List<JoinTable> mainJoins;
    private List<TableJoin> joins;
    private List<List<String>> concats;

    /**
     * The list getters return an empty list instead of null, so callers can iterate without null
     * checks.
     */
    public List<String> getCustomViews() {
        if (Objects.nonNull(customViews))
            return customViews;
        return emptyList();
    }

    /**
     * Upper time bound of now minus delayMinute. With the default 10 this is now minus 600000 ms.
     * A null delayMinute throws on unboxing.
     */
    public Date dateLimitWithDelay() {
        return new Date(System.currentTimeMillis() - (delayMinute * DateUtils.MILLIS_PER_MINUTE));
    }

    public List<JoinTable> getMainJoins() {
        return mainJoins != null ? mainJoins : emptyList();
    }

    public List<TableJoin> getJoins() {
        return joins != null ? joins : emptyList();
    }

    public List<List<String>> getConcats() {
        return concats != null ? concats : emptyList();
    }

    /**
     * Collects the main table and every main-join table name. Each concat group with at least two
     * names is reduced to its first name: with concats [[a, b]], tables a and b become just a. The
     * first name is added even if no other table listed it. Tables under joins are not included.
     */
    public Set<String> allTableNames() {
        final Set<String> names = new HashSet<>(16);
        names.add(mainTable);
        for (final JoinTable mainJoin : getMainJoins()) {
            names.addAll(mainJoin.getTableNames());
        }
        for (final List<String> concat : getConcats()) {
            if (Objects.nonNull(concat) && concat.size() > 1) {
                concat.forEach(names::remove);
                names.add(concat.get(0));
            }
        }
        return names;
    }

    @Getter
    @Setter
    public static class JoinTable {
        private String primaryColumn;
        private String foreignColumn;
        private List<String> tableNames;
        private List<String> nonEmptyTables;

        public List<String> getTableNames() {
            return tableNames != null ? tableNames : emptyList();
        }
    }

    @Getter
    @Setter
    public static class TableJoin {
        private String parent;
        private List<JoinTable> childs;

        public List<JoinTable> getChilds() {
            return childs != null ? childs : emptyList();
        }
    }
}
