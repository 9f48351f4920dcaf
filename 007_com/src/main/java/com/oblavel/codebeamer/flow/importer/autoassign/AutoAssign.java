/*
 * Pairs source items (column names) with target items (field names) by minimum-weight perfect
 * matching on a complete bipartite graph whose edge weights are one minus the similarity score.
 * The smaller side is padded with dummy nodes so both sides have equal size, and pairs below the
 * score threshold or involving a dummy are dropped. findClosestMatch repeats the matching against
 * the targets still unmapped, adding to one shared result map, so a source can collect several
 * targets. It stops when a run maps no new target.
 */
package com.oblavel.codebeamer.flow.importer.autoassign;

import com.jgoodies.common.base.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.jgrapht.Graph;
import org.jgrapht.alg.interfaces.MatchingAlgorithm;
import org.jgrapht.alg.matching.KuhnMunkresMinimalWeightBipartitePerfectMatching;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.builder.GraphTypeBuilder;

public class AutoAssign<Source, Target> implements IAutoAssign<Source, Target> {

	private static final Logger logger = Logger.getLogger(AutoAssign.class);

	/**
	 * A pair is kept only when its similarity is at least this value, which means its weight must
	 * be at most 0.12.
	 */
	private static final double MIN_MATCH_SCORE = 0.88;
	/**
	 * Weight given to dummy pairs, pairs without a score and pairs below the threshold, so the
	 * matching prefers real pairs.
	 */
	private static final double MAX_WEIGHT = Double.MAX_VALUE;

	static class Node<T> {
		private T content;

		public Node(T content) {
			this.content = content;
		}

		public T getContent() {
			return content;
		}

		@Override
		public String toString() {
			return content.toString();
		}

		/**
		 * The class takes part in equality, so a SourceNode and a TargetNode with the same content
		 * are separate vertices even though their hash codes are equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (! (obj instanceof Node)) {
				return false;
			}
			Node other = (Node) obj;
			return Objects.equals(getClass(), other.getClass()) && Objects.equals(content, other.content);
		}

		@Override
		public int hashCode() {
			return content.hashCode();
		}
	}

	static class SourceNode<T> extends Node<T> {

		public SourceNode(T content) {
			super(content);
		}

	}

	static class TargetNode<T> extends Node<T> {

		public TargetNode(T content) {
			super(content);
		}

	}

	public static class WeightedEdge extends DefaultWeightedEdge {

		/**
		 * Widens the inherited protected getter to public so buildResultFromMatching can read the
		 * weight.
		 */
		@Override
		public double getWeight() {
			return super.getWeight();
		}

		/**
		 * Checks both ends by node type instead of relying on which end the undirected graph
		 * reports as the source.
		 */
		public SourceNode getSourceNode() {
			if (getSource() instanceof SourceNode) {
				return (SourceNode) getSource();
			}
			if (getTarget() instanceof SourceNode) {
				return (SourceNode) getTarget();
			}
			return null;
		}

		public TargetNode getTargetNode() {
			if (getSource() instanceof TargetNode) {
				return (TargetNode) getSource();
			}
			if (getTarget() instanceof TargetNode) {
				return (TargetNode) getTarget();
			}
			return null;
		}

	}

	@Override
	public Map<Source, List<Target>> findClosestMatch(List<Source> columnNames, List<Target> fieldNames, ISimilarity<Source, Target> similarity) {
		Map<Source, List<Target>> result = new LinkedHashMap<>();

		//
		// we allow to have 1 to many relationship between column names and fields
		// so sometimes the algorithem need to run multiple times
		// to find out which target's already found so that they could be removed from the next run
		//
		Set<Target> notYetMappedFields = new LinkedHashSet(fieldNames);
		boolean foundNewMappings = true;
		int cycle=0;
		// Each run matches every column against the remaining fields. Any run that adds something
		// removes at least one field from notYetMappedFields, so the loop ends, and the cycle
		// guard raises an error if it runs more than columnNames.size() + 1 times.
		do {
			findClosestMatchInternal(columnNames, notYetMappedFields, similarity, result);
			Set<Target> fieldsMapped = getFieldsMapped(result);

			Set<Target> fieldsMappedNow = new LinkedHashSet<>();
			for (Target f : fieldsMapped) {
				// Only fields removed here are new in this run, because getFieldsMapped also
				// returns fields mapped in earlier runs.
				if (notYetMappedFields.remove(f)) {
					fieldsMappedNow.add(f);
				}
			}

			foundNewMappings = !fieldsMappedNow.isEmpty();
			if (foundNewMappings) {
				logger.info("Fields mapped in "+cycle+" iteration:"+fieldsMappedNow);
			}

			if (cycle > columnNames.size()) {
				throw new AssertionError("Something is wrong here: too many cycles:"+cycle);
			}
			cycle++;

		} while (foundNewMappings);

		return result;
	}

	private Set<Target> getFieldsMapped(Map<Source, List<Target>> result) {
		Set<Target> fieldsMapped=new LinkedHashSet<>();
		for (List<Target> f : result.values()) {
			fieldsMapped.addAll(f);
		}
		return fieldsMapped;
	}

	private Map<Source, List<Target>> findClosestMatchInternal(Collection<Source> columnNames, Collection<Target> fieldNames, ISimilarity<Source, Target> similarity, final Map<Source, List<Target>> result) {
		// Both sides are padded to the larger count. For example, 2 columns and 3 fields give one
		// dummy column, which the perfect matching needs.
		int sameSize = Math.max(columnNames.size(), fieldNames.size());

		Graph<Node, WeightedEdge> graph = GraphTypeBuilder
				.<Node, WeightedEdge>undirected()
				.edgeClass(WeightedEdge.class)
				.weighted(true)
				.buildGraph();

		Set<SourceNode> colNodes = addNodes(columnNames, graph, new Function<Object,SourceNode>() {
					@Override
					public SourceNode apply(Object s) {
						return new SourceNode(s);
					}
				}, sameSize);
		Set<TargetNode> fieldNodes = addNodes(fieldNames, graph, new Function<Object,TargetNode>() {
					@Override
					public TargetNode apply(Object t) {
						return new TargetNode(t);
					}
				}, sameSize);

		// Every column gets an edge to every field, so the graph is complete and a perfect
		// matching exists.
		addEdges(similarity, colNodes, fieldNodes, graph);

		KuhnMunkresMinimalWeightBipartitePerfectMatching algorithm = new KuhnMunkresMinimalWeightBipartitePerfectMatching(graph, colNodes, fieldNodes);
		MatchingAlgorithm.Matching<Node, WeightedEdge> matching = algorithm.getMatching();
		if (logger.isDebugEnabled()) {
			logger.debug("Matching found:"+matching);
		}

		buildResultFromMatching(matching, result);

		logger.info("Matching found as map:"+result);
		return result;
	}


	private void buildResultFromMatching(MatchingAlgorithm.Matching<Node, WeightedEdge> matching, final Map<Source, List<Target>> result) {
		for (WeightedEdge matchingEdge : matching.getEdges()) {
			double weight = matchingEdge.getWeight();

			SourceNode col = matchingEdge.getSourceNode();
			TargetNode field = matchingEdge.getTargetNode();
			// A dummy paired with a real node means that real node has no partner in this run.
			if (isDummy(col) || isDummy(field)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Not assigning dummy node:"+col+","+field);
				}
				continue;
			}

			// Weights from addEdges are either at most 0.12 or MAX_WEIGHT, so this drops every
			// pair that was pushed to MAX_WEIGHT. For example, a similarity of 0.9 gives 0.1 and
			// is kept, while 0.85 gives 0.15, is raised to MAX_WEIGHT and is dropped.
			if (!isWeightOverThreshold(weight) ) {
				logger.info("Dropping match not good enough:"+matchingEdge+", weight:"+weight);
				// not good enough
				continue;
			}

			if (col != null) {
				Source source = (Source) col.getContent();
				List<Target> r = result.get(source);
				if (r == null) {
					r = new ArrayList<>();
					result.put(source, r);
				}
				if (field != null) {
					Target target = (Target) field.getContent();
					r.add(target);
				}
			}
		}
	}

	/**
	 * Returns true for good matches, meaning a weight of at most 1.0 - 0.88.
	 */
	private boolean isWeightOverThreshold(double weight) {
		return weight <= (1.0 - MIN_MATCH_SCORE);
	}

	private void addEdges(ISimilarity<Source, Target> similarity, Collection<? extends Node> cols, Collection<? extends Node> fields, Graph<Node, WeightedEdge> graph) {
		for (Node col : cols) {
			for (Node field : fields) {
				WeightedEdge edge = graph.addEdge(col, field);
				double weight=0;
				if (!isDummy(col) && !isDummy(field)) {
					Double sim = similarity.getScore((Source)col.getContent(), (Target)field.getContent());
					if (sim == null) {
						// assign lowest prio to fields without similarity score
						weight = MAX_WEIGHT;
					} else {
						// Turns high similarity into low cost for the minimal-weight matching: a
						// score of 1.0 gives weight 0.
						weight = 1.0 - sim;
						if (!isWeightOverThreshold(weight)) {
							weight = MAX_WEIGHT;
						}
					}
					if (logger.isDebugEnabled()) {
						logger.debug("Weight: "+col+"->"+field+":"+weight);
					}
				} else {
					// assign lower prio to dummy nodes
					weight = MAX_WEIGHT;
				}
				graph.setEdgeWeight(edge, weight);
			}
		}
	}


	/**
	 * Wraps each object, or a padding dummy, in the node type built by nodeFactory and adds it to
	 * the graph. The returned set keeps insertion order and is used as one side of the
	 * bipartition.
	 */
	private <T extends Node> Set<T> addNodes(Collection nodeObjects, Graph<Node, WeightedEdge> graph, Function<Object,T> nodeFactory, int targetSize) {
		// Duplicate objects are collapsed before padding, so both sides still reach the same size.
		List<Object> withDummies = new ArrayList(new LinkedHashSet(nodeObjects));
		while (withDummies.size() < targetSize) {
			withDummies.add(createDummyNode());
		}

		Set<T> nodes = new LinkedHashSet<>();
		for (Object field : withDummies) {
			T node = nodeFactory.apply(field);
			nodes.add(node);
			graph.addVertex(node);
		}
		return nodes;
	}

	/**
	 * Shared prefix of every dummy's content, which isDummy detects.
	 */
	private static final String DUMMY_NODE = "Dummy"+Math.random();
	/**
	 * Counter that gives each dummy distinct content, so equal-content collapsing in sets and in
	 * the graph never merges two dummies.
	 */
	private static int uniqueDummy=0;


	static class DummyNode extends Node<String> {

		public DummyNode() {
			super(DUMMY_NODE + "-" + uniqueDummy++);
		}

	}

	private Object createDummyNode() {
		return new DummyNode();
	}


	/**
	 * Graph vertices are SourceNode or TargetNode wrapping a DummyNode, so the prefix test on
	 * toString is what recognises them. The instanceof check covers a bare DummyNode.
	 */
	private boolean isDummy(Node n) {
		return n.toString().startsWith(DUMMY_NODE) ||
			n instanceof DummyNode;
	}

}
