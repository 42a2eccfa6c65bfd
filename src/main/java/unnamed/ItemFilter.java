/*
 * Answers three yes-or-no tests on route steps using NumberWordEncoder's static checks.
 * isNotUnitType is false when stopType is 1 or the first stop passes isTypeA, while isCountable
 * and isAllowedUnit both hold exactly when the step fails isTypeB.
 */
package unnamed;

public final class ItemFilter extends NumberWordEncoder
{
    public ItemFilter()
    {
    }
    
    public final boolean isNotUnitType(byte stopType, RouteStep firstStop)
    {
        if ((stopType == 1 || NumberWordEncoder.isTypeA(firstStop)))
        {
            return false;
        }
        return true;
    }

    public final boolean isCountable(RouteStep stop)
    {
        if (!NumberWordEncoder.isTypeB(stop))
        {
            return true;
        }
        return false;
    }
    

    
    public final boolean isAllowedUnit(RouteStep s)
    {
        if (!NumberWordEncoder.isTypeB(s))
        {
            return true;
        }   
        return false;
    }
}
