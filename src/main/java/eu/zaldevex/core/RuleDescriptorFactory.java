/*
 * Maps rule ids to RuleDescriptor objects in one static map, which is filled once when the class
 * is initialized and afterwards only read through findByRuleId. The static block first creates
 * each listed Rule object and stores its own descriptor under its rule name. It then registers
 * each remaining id with a name and a description taken from Messages, plus a fixed two-minute
 * remediation time. Both steps use put, so an id written twice keeps the value written last: a
 * register call replaces the descriptor of a Rule with the same name. An id in neither group gives
 * null.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the descriptor of a rule by its id. The map is filled once: with the
 * descriptor of each Rule class, and for the other ids that resolvers ask for,
 * with a descriptor made from their Messages texts.
 */
public class RuleDescriptorFactory {

	/**
	 * Remediation time of the rules that have no Rule class.
	 */
	private static final Duration REMEDIATION = Duration.ofMinutes(2);

	/**
	 * Written only during static initialization. A plain HashMap is enough because nothing writes
	 * to it later, and class initialization completes before any thread can call findByRuleId.
	 */
	private static final Map<String, RuleDescriptor> DESCRIPTORS = new HashMap<>();

	static {
		// Each Rule object is created only to read its name and descriptor. The unused-fields rule
		// takes a list argument and gets a new empty ArrayList here. A Rule class that is not in
		// this list has no descriptor of its own in the map.
		List<AbstractRule<?>> rules = List.of(
				new OverrideAnnotationRule(),
				new OptionalFilterRule(),
				new OptionalIfPresentRule(),
				new OptionalMapRule(),
				new OptionalIfPresentOrElseRule(),
				new UseIsEmptyOnCollectionsRule(),
				new UseListSortRule(),
				new WhileToForEachRule(),
				new UseStringJoinRule(),
				new UseFilesBufferedReaderRule(),
				new UseFilesBufferedWriterRule(),
				new UseFilesWriteStringRule(),
				new UseParameterizedQueryRule(),
				new UseParameterizedLDAPQueryRule(),
				new UseSecureRandomRule(),
				new RemoveUnusedFieldsRule(new ArrayList<>()),
				new RemoveUnusedLocalVariablesRule(),
				new UsePredefinedStandardCharsetRule(),
				new UseOffsetBasedStringMethodsRule(),
				new UseStringBuilderAppendRule(),
				new ReplaceRequestMappingAnnotationRule(),
				new UseTernaryOperatorRule());
		// Entries are stored in list order, so if two rules returned the same name, the later one
		// in the list would keep its descriptor.
		for (AbstractRule<?> rule : rules) {
			// The key is exactly the string getRuleName returns, so callers must pass that same
			// string to findByRuleId.
			DESCRIPTORS.put(rule.getRuleName(), rule.getDescriptor());
		}
		// Each id below must match the caller's id character for character, case included, because
		// HashMap compares keys with String.equals; a mismatch makes findByRuleId return null
		// instead of failing.
		register("ArithmethicAssignment", Messages.ArithmethicAssignmentRule_name, Messages.ArithmethicAssignmentRule_description); //$NON-NLS-1$
		register("AvoidConcatenationInLoggingStatements", Messages.AvoidConcatenationInLoggingStatementsRule_name, Messages.AvoidConcatenationInLoggingStatementsRule_description); //$NON-NLS-1$
		register("BracketsToControl", Messages.BracketsToControlRule_name, Messages.BracketsToControlRule_description); //$NON-NLS-1$
		register("BufferedReaderLines", Messages.BufferedReaderLinesRule_name, Messages.BufferedReaderLinesRule_description); //$NON-NLS-1$
		register("CollapseIfStatements", Messages.CollapseIfStatementsRule_name, Messages.CollapseIfStatementsRule_description); //$NON-NLS-1$
		register("CollectionRemoveAll", Messages.CollectionRemoveAllRule_name, Messages.CollectionRemoveAllRule_description); //$NON-NLS-1$
		register("CollectionsFactoryMethods", Messages.CollectionsFactoryMethodsRule_name, Messages.CollectionsFactoryMethodsRule_description); //$NON-NLS-1$
		register("CreateTempFilesUsingJavaNIO", Messages.CreateTempFilesUsingJavaNIORule_name, Messages.CreateTempFilesUsingJavaNIORule_description); //$NON-NLS-1$
		register("DateDeprecated", Messages.DateDeprecatedRule_name, Messages.DateDeprecatedRule_description); //$NON-NLS-1$
		register("DiamondOperator", Messages.DiamondOperatorRule_name, Messages.DiamondOperatorRule_description); //$NON-NLS-1$
		register("EnhancedForLoopToStreamAnyMatch", Messages.EnhancedForLoopToStreamAnyMatchRule_name, Messages.EnhancedForLoopToStreamAnyMatchRule_description); //$NON-NLS-1$
		register("EnhancedForLoopToStreamFindFirst", Messages.EnhancedForLoopToStreamFindFirstRule_name, Messages.EnhancedForLoopToStreamFindFirstRule_description); //$NON-NLS-1$
		register("EnhancedForLoopToStreamForEach", Messages.EnhancedForLoopToStreamForEachRule_name, Messages.EnhancedForLoopToStreamForEachRule_description); //$NON-NLS-1$
		register("EnhancedForLoopToStreamSum", Messages.EnhancedForLoopToStreamSumRule_name, Messages.EnhancedForLoopToStreamSumRule_description); //$NON-NLS-1$
		register("EnhancedForLoopToStreamTakeWhile", Messages.EnhancedForLoopToStreamTakeWhileRule_name, Messages.EnhancedForLoopToStreamTakeWhileRule_description); //$NON-NLS-1$
		// For EnumsWithoutEquals and the other resolver-based entries, the second text is a
		// Resolver _message key rather than a Rule _description key, and it is still stored as the
		// descriptor's description.
		register("EnumsWithoutEquals", Messages.EnumsWithoutEqualsResolver_name, Messages.EnumsWithoutEqualsResolver_message); //$NON-NLS-1$
		register("FlatMapInsteadOfNestedLoops", Messages.FlatMapInsteadOfNestedLoopsRule_name, Messages.FlatMapInsteadOfNestedLoopsRule_description); //$NON-NLS-1$
		register("FunctionalInterface", Messages.FunctionalInterfaceResolver_name, Messages.FunctionalInterfaceResolver_message); //$NON-NLS-1$
		register("GuardCondition", Messages.GuardConditionRule_name, Messages.GuardConditionRule_description); //$NON-NLS-1$
		register("ImmutableStaticFinalCollections", Messages.ImmutableStaticFinalCollectionsRule_name, Messages.ImmutableStaticFinalCollectionsRule_description); //$NON-NLS-1$
		register("IndexOfToContains", Messages.IndexOfToContainsRule_name, Messages.IndexOfToContainsRule_description); //$NON-NLS-1$
		register("InefficientConstructor", Messages.InefficientConstructorResolver_name, Messages.InefficientConstructorResolver_message); //$NON-NLS-1$
		register("InlineLocalVariables", Messages.InlineLocalVariablesRule_name, Messages.InlineLocalVariablesRule_description); //$NON-NLS-1$
		register("InsertBreakStatementInLoops", Messages.InsertBreakStatementInLoopsRule_name, Messages.InsertBreakStatementInLoopsRule_description); //$NON-NLS-1$
		register("LambdaForEachCollect", Messages.LambdaForEachCollectRule_name, Messages.LambdaForEachCollectRule_description); //$NON-NLS-1$
		register("LambdaForEachIfWrapperToFilter", Messages.LambdaForEachIfWrapperToFilterRule_name, Messages.LambdaForEachIfWrapperToFilterRule_description); //$NON-NLS-1$
		register("LambdaForEachMap", Messages.LambdaForEachMapRule_name, Messages.LambdaForEachMapRule_description); //$NON-NLS-1$
		register("LambdaToMethodReference", Messages.LambdaToMethodReferenceResolver_name, Messages.LambdaToMethodReferenceResolver_message); //$NON-NLS-1$
		register("MakeFieldsAndVariablesFinal", Messages.MakeFieldsAndVariablesFinalRule_name, Messages.MakeFieldsAndVariablesFinalRule_description); //$NON-NLS-1$
		register("MapGetOrDefault", Messages.MapGetOrDefaultRule_name, Messages.MapGetOrDefaultRule_description); //$NON-NLS-1$
		register("MultiCatch", Messages.MultiCatchRule_name, Messages.MultiCatchRule_description); //$NON-NLS-1$
		register("MultiVariableDeclarationLine", Messages.MultiVariableDeclarationLineRule_name, Messages.MultiVariableDeclarationLineRule_description); //$NON-NLS-1$
		register("PrimitiveBoxedForString", Messages.PrimitiveBoxedForStringResolver_name, Messages.PrimitiveBoxedForStringResolver_message); //$NON-NLS-1$
		register("PrimitiveObjectUseEquals", Messages.PrimitiveObjectUseEqualsRule_name, Messages.PrimitiveObjectUseEqualsRule_description); //$NON-NLS-1$
		register("PutIfAbsent", Messages.PutIfAbsentResolver_name, Messages.PutIfAbsentResolver_message); //$NON-NLS-1$
		register("ReImplementingInterface", Messages.ReImplementingInterfaceRule_name, Messages.ReImplementingInterfaceRule_description); //$NON-NLS-1$
		register("RemoveCollectionAddAll", Messages.RemoveCollectionAddAllRule_name, Messages.RemoveCollectionAddAllRule_description); //$NON-NLS-1$
		register("RemoveDoubleNegation", Messages.RemoveDoubleNegationRule_name, Messages.RemoveDoubleNegationRule_description); //$NON-NLS-1$
		register("RemoveEmptyStatement", Messages.RemoveEmptyStatementRule_name, Messages.RemoveEmptyStatementRule_description); //$NON-NLS-1$
		register("RemoveExplicitCallToSuper", Messages.RemoveExplicitCallToSuperRule_name, Messages.RemoveExplicitCallToSuperRule_description); //$NON-NLS-1$
		register("RemoveModifiersInInterfaceProperties", Messages.RemoveModifiersInInterfacePropertiesRule_name, Messages.RemoveModifiersInInterfacePropertiesRule_description); //$NON-NLS-1$
		register("RemoveNewStringConstructor", Messages.RemoveNewStringConstructorRule_name, Messages.RemoveNewStringConstructorRule_description); //$NON-NLS-1$
		register("RemoveNullCheckBeforeInstanceof", Messages.RemoveNullCheckBeforeInstanceofResolver_name, Messages.RemoveNullCheckBeforeInstanceofResolver_message); //$NON-NLS-1$
		register("RemoveRedundantClose", Messages.RemoveRedundantCloseRule_name, Messages.RemoveRedundantCloseRule_description); //$NON-NLS-1$
		register("RemoveRedundantTypeCast", Messages.RemoveRedundantTypeCastRule_name, Messages.RemoveRedundantTypeCastRule_description); //$NON-NLS-1$
		register("RemoveToStringOnString", Messages.RemoveToStringOnStringRule_name, Messages.RemoveToStringOnStringRule_description); //$NON-NLS-1$
		register("RemoveUnnecessaryThrows", Messages.RemoveUnnecessaryThrowsRule_name, Messages.RemoveUnnecessaryThrowsRule_description); //$NON-NLS-1$
		register("RemoveUnusedParameter", Messages.RemoveUnusedParameterRule_name, Messages.RemoveUnusedParameterRule_description); //$NON-NLS-1$
		register("ReorderModifiers", Messages.ReorderModifiersRule_name, Messages.ReorderModifiersRule_description); //$NON-NLS-1$
		register("ReplaceJUnitAssertThatWithHamcrest", Messages.ReplaceJUnitAssertThatWithHamcrestRule_name, Messages.ReplaceJUnitAssertThatWithHamcrestRule_description); //$NON-NLS-1$
		register("ReplaceJUnitExpectedAnnotationProperty", Messages.ReplaceJUnitExpectedAnnotationPropertyRule_name, Messages.ReplaceJUnitExpectedAnnotationPropertyRule_description); //$NON-NLS-1$
		register("ReplaceJUnitExpectedException", Messages.ReplaceJUnitExpectedExceptionRule_name, Messages.ReplaceJUnitExpectedExceptionRule_description); //$NON-NLS-1$
		register("ReplaceJUnitTimeoutAnnotationProperty", Messages.ReplaceJUnitTimeoutAnnotationPropertyRule_name, Messages.ReplaceJUnitTimeoutAnnotationPropertyRule_description); //$NON-NLS-1$
		register("ReplaceSetRemoveAllWithForEach", Messages.ReplaceSetRemoveAllWithForEachRule_name, Messages.ReplaceSetRemoveAllWithForEachRule_description); //$NON-NLS-1$
		register("ReplaceStreamCollectByToList", Messages.ReplaceStreamCollectByToListRule_name, Messages.ReplaceStreamCollectByToListRule_description); //$NON-NLS-1$
		register("ReplaceStringFormatByFormatted", Messages.ReplaceStringFormatByFormattedRule_name, Messages.ReplaceStringFormatByFormattedRule_description); //$NON-NLS-1$
		register("ReplaceWrongClassForLogger", Messages.ReplaceWrongClassForLoggerRule_name, Messages.ReplaceWrongClassForLoggerRule_description); //$NON-NLS-1$
		// ReuseRandomObjects is not among the Rule objects listed above, so its descriptor comes
		// only from this entry and uses the fixed remediation time.
		register("ReuseRandomObjects", Messages.ReuseRandomObjectsRule_name, Messages.ReuseRandomObjectsRule_description); //$NON-NLS-1$
		register("StatementLambdaToExpression", Messages.StatementLambdaToExpressionRule_name, Messages.StatementLambdaToExpressionRule_description); //$NON-NLS-1$
		register("StringBufferToBuilder", Messages.StringBufferToBuilderRule_name, Messages.StringBufferToBuilderRule_description); //$NON-NLS-1$
		register("StringBuildingLoop", Messages.StringBuildingLoopRule_name, Messages.StringBuildingLoopRule_description); //$NON-NLS-1$
		register("StringFormatLineSeparator", Messages.StringFormatLineSeparatorRule_name, Messages.StringFormatLineSeparatorRule_description); //$NON-NLS-1$
		register("StringLiteralEqualityCheck", Messages.StringLiteralEqualityCheckResolver_name, Messages.StringLiteralEqualityCheckResolver_message); //$NON-NLS-1$
		register("StringUtils", Messages.StringUtilsRule_name, Messages.StringUtilsRule_description); //$NON-NLS-1$
		register("UseArraysStream", Messages.UseArraysStreamRule_name, Messages.UseArraysStreamRule_description); //$NON-NLS-1$
		register("UseCollectionsSingletonList", Messages.UseCollectionsSingletonListRule_name, Messages.UseCollectionsSingletonListRule_description); //$NON-NLS-1$
		register("UseComparatorMethods", Messages.UseComparatorMethodsResolver_name, Messages.UseComparatorMethodsResolver_message); //$NON-NLS-1$
		register("UseDedicatedAssertions", Messages.UseDedicatedAssertionsRule_name, Messages.UseDedicatedAssertionsRule_description); //$NON-NLS-1$
		// The last entry; a further id without a Rule class needs one more register call in this
		// block, since the map is never written after initialization.
		register("UseParameterizedJPAQuery", Messages.UseParameterizedJPAQueryRule_name, Messages.UseParameterizedJPAQueryRule_description); //$NON-NLS-1$
	}

	/**
	 * All access goes through the static lookup, so no instance is ever needed.
	 */
	private RuleDescriptorFactory() {
		// static lookup only
	}

	/**
	 * Every registered id gets the same REMEDIATION value; Duration is immutable, so sharing one
	 * instance among all descriptors is fine.
	 */
	private static void register(String ruleId, String name, String description) {
		// put replaces any earlier descriptor for the same id, including one stored by the Rule
		// loop.
		DESCRIPTORS.put(ruleId, new RuleDescriptor(name, description, REMEDIATION));
	}

	/**
	 * @param ruleId
	 *            the rule id, e.g. "UseListSort"
	 * @return the rule's descriptor, or null for an unknown id
	 */
	public static RuleDescriptor findByRuleId(String ruleId) {
		// HashMap.get returns null for an id with no entry, and also for a null id, since no null
		// key is ever stored.
		return DESCRIPTORS.get(ruleId);
	}
}
