/*
 * Value type for an SDTM domain: a trimmed code of at most three characters plus a name. Equality,
 * hashing and ordering all use the code only.
 */
package NCTR.app.arraytrack.vs2.cdisc.sdtm;

/**
 *
 * Class for SDTM domains.
 *
 */
public class Domain implements Comparable<Domain> {
    String domainCode, domainName;

    public static final int MAX_CODE_LENGTH = 3;

    public Domain(String dom_code, String dom_name) {
	super();

	if (dom_code == null || dom_name == null) {
	    throw (new IllegalArgumentException("Domain code and name are required."));
	}
	// Length is checked after trimming, so " AE " is accepted and stored as "AE".
	if (dom_code.trim().length() > MAX_CODE_LENGTH) {
	    throw (new IllegalArgumentException(new StringBuilder("Domain code must be at most ").append(MAX_CODE_LENGTH).append(
		    " characters.").toString()));
	}

	domainCode = dom_code.trim();
	domainName = dom_name;
    }

    public String getDomainCode() {
	return (domainCode);
    }

    public String getDomainName() {
	return (domainName);
    }

    public String toString() {
	// An empty name prints the code alone, as for Domains made by fromCode.
	return (new StringBuilder(domainCode).append(domainName.length() > 0 ? new StringBuilder(" - ").append(domainName).toString()
		: "").toString());
    }

    public int hashCode() {
	return (domainCode.hashCode());
    }

    public boolean equals(Object o) {
	if (!(o instanceof Domain)) {
	    return (false);
	}

	return (((Domain) o).domainCode.equals(domainCode));
    }

    public int compareTo(Domain od) {
	return (domainCode.compareTo(od.getDomainCode()));
    }

    public static Domain fromCode(String dom_code) {
	return (new Domain(dom_code, ""));
    }
}
