/*
 * A suspendable block that hands one FormatRecord to a stored collector function. invoke calls
 * create to make a fresh copy bound to the record and continuation, then runs that copy's
 * invokeSuspend with Unit, which passes the record on. The instance holding the collector never
 * has its own value set; only the copies made by create do.
 */
package app.datastore;

import app.colors.DragHelper;
import app.format.FormatRecord;

import continuations.SuspendBlock;

import coroutinecontext.Continuation;

import functions.Command10;
import functions.UnaryFunction;

import values.UnitValue;

public final class DataCollector extends SuspendBlock implements Command10 {
	public Object value;
	public final UnaryFunction collector;
	
	public DataCollector(UnaryFunction collector, Continuation continuation) {
		super(2, continuation);
		this.collector = collector;
	}
	
	@Override
	public final Object invoke(final Object record, final Object continuation) {
		DataCollector created = (DataCollector) create((FormatRecord) record, (Continuation) continuation);
		UnitValue unit = UnitValue.INSTANCE;
		created.invokeSuspend(unit);
		return unit;
	}
	
	@Override
	public final Continuation create(final Object record, final Continuation continuation) {
		final DataCollector created = new DataCollector(this.collector, continuation);
		created.value = record;
		return created;
	}
	
	@Override
	public final Object invokeSuspend(final Object result) {
		DragHelper.throwOnFailure(result);
		FormatRecord record = (FormatRecord) this.value;
		this.collector.invoke(record);
		return UnitValue.INSTANCE;
	}
}
