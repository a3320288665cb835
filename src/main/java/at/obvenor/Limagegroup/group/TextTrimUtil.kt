/*
 * Removes trailing newline and space characters one at a time by tail recursion, so "ab \n "
 * becomes "ab". Tabs and other whitespace stay.
 */
package at.obvenor.Limagegroup.group

class TextTrimUtil{
    companion object{
        tailrec fun trimTrailingWhitespace(inputStr: String): String{
            var str = inputStr
            if (str.endsWith("\n")){
                str = str.substring(0,str.length -1)
                return trimTrailingWhitespace(str)
            }else if (str.endsWith(" "))
            {
                str = str.substring(0,str.length -1)
                return trimTrailingWhitespace(str)
            }
            return str
        }
    }
}
