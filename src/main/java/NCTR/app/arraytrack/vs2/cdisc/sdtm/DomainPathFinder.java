package NCTR.app.arraytrack.vs2.cdisc.sdtm;

import NCTR.util.Pair;

import java.util.List;
import java.util.Set;

/**
 *
 * Interface for classes that find the domain path between two SDTM Domains and
 * strategies for matching pairs of domains.
 *
 */
public interface DomainPathFinder {

    /**
     * Finds a path between two domains. First and last elements of the path
     * correspond to the two domains.
     */
    public List<Domain> getPathBetweenDomains(long study_id, Domain from_dom, Domain to_dom);

    /**
     * Returns a set of the var1, var2 pairs, where var1 is a var in the first specified Domain and var2 is a 
     * corresponding vars in the second Domain, that match. If there are no
     * matches, an empty set is returned.
     */
    public Set<Pair<String, String>> getMatchedVariables(long study_id, Domain from_dom, Domain to_dom);
}
