package oncore.units.javascript;

import com.toolsonair.core.lib.ClassUtils;

import java.lang.reflect.Method;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public abstract class JavaScriptableFunctions extends ScriptableObject {

    public JavaScriptableFunctions(Scriptable _scope) throws NoSuchMethodException, SecurityException {
        // Must be set before binding, since bindFunction puts each function into the parent scope.
        setParentScope(_scope);
        List<Method> script_methods = ClassUtils.getAnnotatedMethods(getClass(), JavaScriptable.class, false);

        // for each method annotated with JavaScriptable in our sub class, get
        // the method, build the wrapper function, add it to the parents own scope
        for (Method method : script_methods) {
            bindFunction(method.getName(), method.getParameterTypes());
        }

    }

    public String getClassName() {
        return getClass().getName();
    }

    public void bindFunction(final String _name, final Class<?>... parameterTypes) throws NoSuchMethodException, SecurityException {
        // get the method for binding.
        Method meth = getClass().getMethod(_name, parameterTypes);
        @SuppressWarnings("serial")
        FunctionObject func = new FunctionObject(_name, meth, this) {
            // calls the wrapped method with the function's parent scope as "this"
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                // Passes this object rather than the caller's "this", because the inner function's
                // parent scope is this instance; Rhino invokes non-static methods only on an
                // instance of their declaring class.
                return super.call(cx, scope, getParentScope(), args);
            }
        };
        // A later function with the same name, including an overload, replaces the earlier one.
        getParentScope().put(_name, getParentScope(), func);
    }

}
