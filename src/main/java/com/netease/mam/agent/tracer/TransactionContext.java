/*
 * Keeps per-thread tracing data in three ThreadLocals: the builder for the request in progress, a
 * map of attributes, and a list of finished TransactionState records. Each thread's builder starts
 * as null until resetCurrent installs a fresh one and empties the attributes. remove drops the
 * builder and removeTransactionList drops the list, so the next getTransactionList on that thread
 * returns a new empty list.
 */
package com.netease.mam.agent.tracer;

import com.netease.mam.agent.tracer.TransactionState.TransactionBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 维护线程周期内产生的数据
 * 
 */
public class TransactionContext {

	/**
	 * initialValue yields null, so getCurrentBuilder returns null on any thread where resetCurrent
	 * has not run or remove was called; callers must check for it.
	 */
	private static final ThreadLocal<TransactionBuilder> currentBuilder = new ThreadLocal<TransactionBuilder>() {

		@Override
		protected TransactionBuilder initialValue() {
			return createInitialBuilder();
		}

		protected TransactionBuilder createInitialBuilder() {
			return null;
		}
	};

	private static final ThreadLocal<Map<String, Object>> attributes = new ThreadLocal<Map<String, Object>>() {

		@Override
		protected Map<String, Object> initialValue() {
			return createAttributes();
		}

		protected Map<String, Object> createAttributes() {
			return new HashMap<String, Object>();
		}

	};

	private static final ThreadLocal<List<TransactionState>> transactionList = new ThreadLocal<List<TransactionState>>() {

		@Override
		protected List<TransactionState> initialValue() {
			return createTransactionList();
		}

		protected List<TransactionState> createTransactionList() {
			return new ArrayList<TransactionState>();
		}
	};

	public static TransactionBuilder getCurrentBuilder() {
		return currentBuilder.get();
	}

	public static void remove() {
		currentBuilder.remove();
	}

	static void removeTransactionList() {
		transactionList.remove();
	}

	static void resetCurrent() {
		currentBuilder.set(new TransactionBuilder());
		attributes.get().clear();
	}

	static Map<String, Object> getAttributes() {
		return attributes.get();
	}


	public static List<TransactionState> getTransactionList() {
		return transactionList.get();
	}
}
