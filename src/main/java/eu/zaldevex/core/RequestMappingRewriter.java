/*
 * Replaces a method's `@RequestMapping` with the matching shorthand annotation from the same
 * Spring package. This applies when the `method` attribute names a single `RequestMethod` constant
 * among GET, PUT, POST, PATCH and DELETE. `visit` tests one condition after another and returns
 * true early, leaving the node untouched, at the first that fails. On success,
 * `buildReplacementAnnotation` adds the import and builds a new annotation with every other
 * member-value pair copied over. The original annotation is then replaced through `astRewrite`.
 */
package eu.zaldevex.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Rewrites {@code @RequestMapping} annotations into their equivalent mapping
 * shorthands.
 * 
 * <p>
 * For example:
 * <table>
 * <tr>
 * <th>Input</th>
 * <th>Output</th>
 * </tr>
 * <tr>
 * <td>
 * 
 * <pre>
 * &#064;RequestMapping(method = RequestMethod.GET, path = "/users")
 * public void get() {
 * }
 * </pre>
 * 
 * </td>
 * <td>
 * 
 * <pre>
 * &#064;GetMapping(path = "/users")
 * public void get() {
 * }
 * </pre>
 * 
 * </td>
 * </tr>
 * </table>
 * 
 * <p>
 * Only annotations whose {@code method} element is a single supported request
 * method constant are rewritten. The remaining attributes are kept unchanged.
 * </p>
 */
public class RequestMappingRewriter extends AbstractImportRewriteVisitor implements NormalAnnotationHandler {
	private static final String SPRING_ANNOTATION_PACKAGE = "org.springframework.web.bind.annotation."; //$NON-NLS-1$ 
	private static final String REQUEST_MAPPING_NAME = SPRING_ANNOTATION_PACKAGE + "RequestMapping"; //$NON-NLS-1$ 
	private static final String REQUEST_METHOD_NAME = SPRING_ANNOTATION_PACKAGE + "RequestMethod"; //$NON-NLS-1$ 

	private static final String GET = "GET"; //$NON-NLS-1$ 
	private static final String GET_MAPPING_NAME = "GetMapping"; //$NON-NLS-1$ 

	private static final String PUT = "PUT"; //$NON-NLS-1$ 
	private static final String PUT_MAPPING_NAME = "PutMapping"; //$NON-NLS-1$ 

	private static final String POST = "POST"; //$NON-NLS-1$ 
	private static final String POST_MAPPING_NAME = "PostMapping"; //$NON-NLS-1$ 

	private static final String PATCH = "PATCH"; //$NON-NLS-1$ 
	private static final String PATCH_MAPPING_NAME = "PatchMapping"; //$NON-NLS-1$ 

	private static final String DELETE = "DELETE"; //$NON-NLS-1$ 
	private static final String DELETE_MAPPING_NAME = "DeleteMapping"; //$NON-NLS-1$ 

	private static final String METHOD_ATTRIBUTE = "method"; //$NON-NLS-1$ 

	/**
	 * Keys are `RequestMethod` constant identifiers and values are fully qualified shorthand
	 * names; for example, GET maps to `org.springframework.web.bind.annotation.GetMapping`.
	 */
	private static final Map<String, String> MAPPING_BY_METHOD = buildMap();

	private static Map<String, String> buildMap() {
		Map<String, String> mapping = new HashMap<>();
		mapping.put(GET, SPRING_ANNOTATION_PACKAGE + GET_MAPPING_NAME);
		mapping.put(PUT, SPRING_ANNOTATION_PACKAGE + PUT_MAPPING_NAME);
		mapping.put(POST, SPRING_ANNOTATION_PACKAGE + POST_MAPPING_NAME);
		mapping.put(PATCH, SPRING_ANNOTATION_PACKAGE + PATCH_MAPPING_NAME);
		mapping.put(DELETE, SPRING_ANNOTATION_PACKAGE + DELETE_MAPPING_NAME);
		return Collections.unmodifiableMap(mapping);
	}

	@Override
	public boolean visit(NormalAnnotation annotationNode) {
		// Only annotations among a method declaration's modifiers are handled; class-level
		// mappings are left as they are.
		if (annotationNode.getLocationInParent() != MethodDeclaration.MODIFIERS2_PROPERTY) {
			return true;
		}

		if (!AnnotationMatcher.isContentOfType(annotationNode.resolveTypeBinding(), REQUEST_MAPPING_NAME)) {
			return true;
		}

		List<MemberValuePair> pairs = NodeUtils.convertToTypedList(annotationNode.values(), MemberValuePair.class);
		// Takes the first pair named `method`; an annotation such as `@RequestMapping(path =
		// "/x")` has none and is kept.
		MemberValuePair methodPair = pairs.stream()
			.filter(pair -> pair.getName()
				.getIdentifier()
				.equals(METHOD_ATTRIBUTE))
			.findFirst()
			.orElse(null);

		if (methodPair == null) {
			return true;
		}

		Expression methodExpression = methodPair.getValue();
		// The array form `method = {RequestMethod.GET}` is unwrapped through
		// `findSingletonListElement`. When that yields no element, the annotation is kept.
		if (methodExpression.getNodeType() == ASTNode.ARRAY_INITIALIZER) {
			methodExpression = NodeUtils
				.findSingletonListElement(((ArrayInitializer) methodExpression).expressions(),
						Expression.class)
				.orElse(null);
			if (methodExpression == null) {
				return true;
			}
		}

		if (!AnnotationMatcher.isContentOfType(methodExpression.resolveTypeBinding(), REQUEST_METHOD_NAME)) {
			return true;
		}

		String methodConstant = null;
		// `RequestMethod.GET` yields GET from its last segment, and a statically imported `GET` is
		// a `SimpleName`. Any other expression shape is left unchanged.
		if (methodExpression.getNodeType() == ASTNode.QUALIFIED_NAME) {
			methodConstant = ((QualifiedName) methodExpression).getName()
				.getIdentifier();
		} else if (methodExpression.getNodeType() == ASTNode.SIMPLE_NAME) {
			methodConstant = ((SimpleName) methodExpression).getIdentifier();
		} else {
			return true;
		}

		// Constants without a shorthand in the map, such as HEAD or OPTIONS, are not rewritten.
		if (!MAPPING_BY_METHOD.containsKey(methodConstant)) {
			return true;
		}

		// Only the `method` pair is dropped, so for example `path = "/users"` carries over to the
		// new annotation.
		NormalAnnotation replacement = buildReplacementAnnotation(annotationNode, MAPPING_BY_METHOD.get(methodConstant),
				pairs.stream()
					.filter(pair -> pair != methodPair)
					.collect(Collectors.toList()));
		astRewrite.replace(annotationNode, replacement, null);
		visitNormalAnnotation(annotationNode);
		onRewrite();

		return true;
	}

	private NormalAnnotation buildReplacementAnnotation(NormalAnnotation annotationNode, String qualifiedName,
			List<MemberValuePair> remainingPairs) {
		// The import for the shorthand is requested before the type name is built from its
		// qualified name.
		addImport(getCompilationUnit(), qualifiedName);
		NormalAnnotation replacement = astRewrite.getAST()
			.newNormalAnnotation();
		replacement.setTypeName(createTypeName(qualifiedName, annotationNode));
		// The values list is raw, so copied pairs are added without a type check.
		List newPairs = replacement.values();
		// `createCopyTarget` reuses the original pair nodes, so their values keep their source
		// text.
		remainingPairs.stream()
			.map(astRewrite::createCopyTarget)
			.forEach(newPairs::add);
		return replacement;
	}
}
