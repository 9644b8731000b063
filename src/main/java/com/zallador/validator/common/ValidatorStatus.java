/*
 * Holds the outcome of one validator run: the checked path, whether it was consistent, extra and
 * missing installable units, trace messages, the validator type and an optional extra message. The
 * constructor copies the given collections into its own lists, but the getters return those
 * internal lists directly. toString renders the multi-line block that InstallationValidator writes
 * into the report. Equality and hashing use only consistency, the two unit lists and the path.
 */
package com.zallador.validator.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class ValidatorStatus {
	private final String path;
	private final boolean consistent;
	private final List<P2InstallableUnit> extraIUs = new ArrayList<>();
	private final List<P2InstallableUnit> missingIUs = new ArrayList<>();
	private final List<String> traceMessages = new ArrayList<>();
	private final ValidatorType validatorType;
	private final String additionalStatusMessage;

	/**
	 * extraIUs, missingIUs and traceMessages must be non-null because addAll is called on each.
	 * The additional message is set to null here and is then left out of the output.
	 */
	public ValidatorStatus(String path, boolean consistent, Collection<P2InstallableUnit> extraIUs,
			Collection<P2InstallableUnit> missingIUs, List<String> traceMessages, ValidatorType validatorType) {
		this(path, consistent, extraIUs, missingIUs, traceMessages, validatorType, null);
	}

	public ValidatorStatus(String path, boolean consistent, Collection<P2InstallableUnit> extraIUs,
			Collection<P2InstallableUnit> missingIUs, List<String> traceMessages, ValidatorType validatorType,
			String additionalStatusMessage) {
		this.path = path;
		this.consistent = consistent;
		this.extraIUs.addAll(extraIUs);
		this.missingIUs.addAll(missingIUs);
		this.traceMessages.addAll(traceMessages);
		this.validatorType = validatorType;
		this.additionalStatusMessage = additionalStatusMessage;
	}

	public String getPath() {
		return path;
	}

	public boolean isConsistent() {
		return consistent;
	}

	public List<P2InstallableUnit> getExtraIUs() {
		return extraIUs;
	}

	public List<P2InstallableUnit> getMissingIUs() {
		return missingIUs;
	}

	public List<String> getTraceMessages() {
		return traceMessages;
	}

	public ValidatorType getValidatorType() {
		return validatorType;
	}

	public String getAdditionalStatusMessage() {
		return additionalStatusMessage;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (consistent ? 1231 : 1237);
		result = prime * result + ((extraIUs == null) ? 0 : extraIUs.hashCode());
		result = prime * result + ((missingIUs == null) ? 0 : missingIUs.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ValidatorStatus other = (ValidatorStatus) obj;
		if (consistent != other.consistent) {
			return false;
		}
		if (extraIUs == null) {
			if (other.extraIUs != null) {
				return false;
			}
		} else if (!extraIUs.equals(other.extraIUs)) {
			return false;
		}
		if (missingIUs == null) {
			if (other.missingIUs != null) {
				return false;
			}
		} else if (!missingIUs.equals(other.missingIUs)) {
			return false;
		}
		if (path == null) {
			if (other.path != null) {
				return false;
			}
		} else if (!path.equals(other.path)) {
			return false;
		}
		return true;
	}

	private String formattedStatus() {
		// The block is a banner with the type name, then success, path, the optional message,
		// extra and missing units one per line, the trace, and a closing banner.
		String formatted = String.format("\n=== Start validator: %s ===\n", validatorType.getName());

		formatted = formatted.concat(String.format("Success: %s\n", consistent));
		formatted = formatted.concat(String.format("Path: %s\n", path));

		if (additionalStatusMessage != null && !additionalStatusMessage.isEmpty()) {
			formatted = formatted.concat(String.format("%s\n", additionalStatusMessage));
		}

		formatted = formatted.concat(String.format("Extra IUs: \n%s\n", formattedIUList(extraIUs)));
		formatted = formatted.concat(String.format("Missing IUs: \n%s\n", formattedIUList(missingIUs)));

		// Trace lines are joined with a two-space indent, so ["a","b"] renders as "  a" and "  b"
		// between the dashes. An empty list leaves a blank indented line there.
		formatted = formatted
				.concat(String.format("Trace:\n---\n  %s\n---\n", String.join("\n  ", traceMessages)));

		formatted = formatted.concat(String.format("=== End of validator: %s ===\n", validatorType.getName()));

		return formatted;
	}

	private static String formattedIUList(List<P2InstallableUnit> IUList) {
		return IUList.stream().map(P2InstallableUnit::toString).collect(Collectors.joining("\n"));
	}

	@Override
	public String toString() {
		return formattedStatus();
	}

}
