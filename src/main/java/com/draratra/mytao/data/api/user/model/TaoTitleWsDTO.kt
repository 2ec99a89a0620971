package com.draratra.mytao.data.api.user.model

/**
 * The customer's title ("title"); no field of it is read.
 */
class TaoTitleWsDTO
