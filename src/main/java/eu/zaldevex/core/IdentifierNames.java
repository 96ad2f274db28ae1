/*
 * Static helpers that turn arbitrary names into lower camel case Java identifiers and test whether
 * a candidate is already a field name of a type declaration. toIdentifier strips the dollar or
 * underscore characters it is told to drop, then hands the text to toCamelCase, which splits it
 * into words, lowercases them and joins them back in camel case.
 */
package eu.zaldevex.core;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;

public class IdentifierNames {
	
	private IdentifierNames() {}
	
	public static boolean isLowerCamelCase(String name) {
		return name.matches("^[a-z][a-zA-Z0-9]*$"); //$NON-NLS-1$
	}

	public static Optional<String> toCamelCase(String name) {
		// Splits on dollar signs, on underscores, between a lowercase and an uppercase letter, and
		// before the last capital of an uppercase run, so "HTTPServer_name" gives "HTTP",
		// "Server", "name" and finally "httpServerName"; adjacent delimiters leave empty segments,
		// which the filter drops.
		String[] segments = name.split("\\$|_|(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])"); //$NON-NLS-1$
		List<String> remaining = Arrays.asList(segments)
			.stream()
			.filter(segment -> !StringUtils.isEmpty(segment))
			.collect(Collectors.toList());
		if(remaining.isEmpty()) {
			return Optional.empty();
		}
		String first = StringUtils.lowerCase(remaining.remove(0));
		String rest = remaining.stream()
			.filter(segment -> !StringUtils.isEmpty(segment))
			.map(String::toLowerCase)
			.map(segment -> StringUtils.upperCase(segment.substring(0,1)) + StringUtils.substring(segment, 1))
			.collect(Collectors.joining());
		String identifier = first + rest;
		// Names that ReservedWords reports as reserved and names starting with a digit are
		// rejected, so "2nd_value" yields an empty result instead of "2ndValue".
		if(ReservedWords.isReserved(identifier) || Character.isDigit(identifier.charAt(0))) {
			identifier = null;
		}
		return Optional.ofNullable(identifier)
			.filter(result -> !StringUtils.isEmpty(result));
	}
	
	/**
	 * Dollars and underscores always split words in toCamelCase, so the flags only choose whether
	 * they act as word breaks: "a_b" gives "aB" when underscores are allowed and "ab" when they
	 * are not.
	 */
	public static Optional<String> toIdentifier(String name, boolean dollarsAllowed, boolean underscoresAllowed) {
		String replaced = name;
		if(!dollarsAllowed) {
			replaced = replaced.replace("$", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if(!underscoresAllowed) {
			replaced = replaced.replace("_", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return toCamelCase(replaced);
	}
	
	public static boolean isNameTaken(TypeDeclaration clazz, SimpleName name) {
		return isNameTaken(clazz, name.getIdentifier());
	}

	/**
	 * Checks the fields declared in the class source first, then the names
	 * AnnotationMatcher.findFieldNames returns for the resolved binding.
	 */
	public static boolean isNameTaken(TypeDeclaration clazz, String candidate) {
		if(NodeUtils.convertToTypedList(clazz.bodyDeclarations(), FieldDeclaration.class).stream()
			.flatMap(field -> NodeUtils.convertToTypedList(field.fragments(), VariableDeclarationFragment.class).stream())
			.map(VariableDeclaration::getName)
			.map(SimpleName::getIdentifier)
			.anyMatch(fieldName -> fieldName.equals(candidate))) {
			return true;
		} else if (AnnotationMatcher.findFieldNames(clazz.resolveBinding()).contains(candidate)) {
			return true;
		} else {
			return false;
		}
	}

}
