package app.tasks;
public class FragmentRunnable implements Runnable { public FragmentRunnable(int k, Object o){} public void run(){} }
