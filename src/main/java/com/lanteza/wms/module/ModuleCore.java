package com.lanteza.wms.module;

// names the logger of the play-stop event
public class ModuleCore
{
}
