package app.tasks;
public interface Cancelable { boolean cancel(); }
