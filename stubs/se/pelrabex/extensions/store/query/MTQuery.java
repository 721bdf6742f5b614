/*
 * Stand-in for the repository engine: a query over the models of a workspace that filters and
 * sorts for real.
 */
package se.pelrabex.extensions.store.query;

import java.text.Collator;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;

public class MTQuery {

    public enum SortColumn {
        TITLE
    }

    public interface HeaderIterator<T> extends Iterator<T> {
        Stream<T> stream();
    }

    private final MTWorkspace workspace;
    private Predicate<MTModelHeader> filter = m -> true;
    private Comparator<MTModelHeader> order;

    public MTQuery(MTWorkspace workspace) {
        this.workspace = workspace;
    }

    public MTQuery models() {
        return this;
    }

    public MTQuery selectAll() {
        return this;
    }

    public MTQuery select(List<Long> ids) {
        filter = filter.and(m -> ids.contains(m.getID()));
        return this;
    }

    /**
     * Models the user maintains; with exclude, models the user does not maintain.
     */
    public MTQuery withMaintainers(boolean exclude, MTUserHeader user) {
        return withRole(MTModelHeader::getMaintainers, exclude, user);
    }

    public MTQuery withReviewers(boolean exclude, MTUserHeader user) {
        return withRole(MTModelHeader::getReviewers, exclude, user);
    }

    public MTQuery withApprovers(boolean exclude, MTUserHeader user) {
        return withRole(MTModelHeader::getApprovers, exclude, user);
    }

    private MTQuery withRole(Function<MTModelHeader, Set<String>> role, boolean exclude, MTUserHeader user) {
        filter = filter.and(m -> role.apply(m).contains(user.getName()) != exclude);
        return this;
    }

    /**
     * Sorts by title with the collator of the locale. The stand-in keeps one title per model, so
     * the language does not change the order.
     */
    public MTQuery sort(SortColumn column, boolean ascending, MTLanguage language, Locale locale) {
        Comparator<MTModelHeader> byTitle = Comparator.comparing(MTModelHeader::getTitle, Collator.getInstance(locale));
        order = ascending ? byTitle : byTitle.reversed();
        return this;
    }

    public Result execute() {
        Stream<MTModelHeader> models = workspace.getModels().stream().map(m -> (MTModelHeader) m).filter(filter);
        return new Result(order == null ? models.collect(Collectors.toList()) : models.sorted(order).collect(Collectors.toList()));
    }

    public static class Result {

        private final List<MTModelHeader> models;

        Result(List<MTModelHeader> models) {
            this.models = models;
        }

        public <T> HeaderIterator<T> getHeaderIterator(Class<T> type) {
            List<T> list = models.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
            Iterator<T> it = list.iterator();
            return new HeaderIterator<>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public T next() {
                    return it.next();
                }

                @Override
                public Stream<T> stream() {
                    return list.stream();
                }
            };
        }
    }
}
